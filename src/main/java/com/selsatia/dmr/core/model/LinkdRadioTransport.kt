/*
 * Gives two fixed transport kinds, CELLULAR and RF.
 */
package com.selsatia.dmr.core.model

enum class LinkdRadioTransport {
    CELLULAR,
    RF
}
