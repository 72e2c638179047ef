/*
 * Thermal levels in rising severity, with UNKNOWN for an unreadable or unsupported status.
 */
package com.selsatia.dmr.platform

enum class DeviceThermalCondition {
    UNKNOWN,
    NOMINAL,
    LIGHT,
    MODERATE,
    SEVERE,
    CRITICAL,
    EMERGENCY,
    SHUTDOWN,
}
