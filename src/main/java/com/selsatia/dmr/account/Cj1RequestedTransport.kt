/*
 * Transports a signed payload can request; AUTO requires allowAutomaticHandoff.
 */
package com.selsatia.dmr.account

enum class Cj1RequestedTransport {
    RF,
    CELLULAR,
    AUTO,
}
