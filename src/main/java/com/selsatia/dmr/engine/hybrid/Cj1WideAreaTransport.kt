/*
 * The two wide-area transports that a transition can move between.
 */
package com.selsatia.dmr.engine.hybrid

enum class Cj1WideAreaTransport {
    RF,
    CELLULAR,
}
