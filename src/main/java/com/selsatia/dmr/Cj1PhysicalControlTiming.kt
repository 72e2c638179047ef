/*
 * Holds the three gesture thresholds, in milliseconds, for a physical profile.
 */
package com.selsatia.dmr

internal data class Cj1PhysicalControlTiming(
    val debounceMs: Long,
    val doublePressWindowMs: Long,
    val longHoldMs: Long
)
