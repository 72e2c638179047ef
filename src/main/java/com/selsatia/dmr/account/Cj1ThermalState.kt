/*
 * Thermal levels from NORMAL to CRITICAL, plus a separate UNKNOWN value.
 */
package com.selsatia.dmr.account

enum class Cj1ThermalState { NORMAL, WARM, HOT, CRITICAL, UNKNOWN }
