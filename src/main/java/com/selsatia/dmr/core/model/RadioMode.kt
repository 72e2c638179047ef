/*
 * The two radio operating modes: analog FM or DMR Tier II.
 */
package com.selsatia.dmr.core.model

enum class RadioMode {
    ANALOG_FM,
    DMR_TIER_II
}
