/*
 * Maps one control's three gestures to optional actions; null fires nothing.
 */
package com.selsatia.dmr.radio.api

data class PhysicalControlBinding(
    val singlePress: PhysicalControlAction? = null,
    val doublePress: PhysicalControlAction? = null,
    val longHold: PhysicalControlAction? = null
)
