/*
 * Two power level settings, LOW and HIGH, with nothing in between.
 */
package com.selsatia.dmr.core.model

enum class PowerLevel {
    LOW,
    HIGH,
}
