/*
 * Holds the latest health readings; null battery fields mean no valid reading has arrived yet.
 */
package com.selsatia.dmr.platform

data class DeviceHealthSnapshot(
    val batteryPercent: Int? = null,
    val batteryTemperatureCelsius: Double? = null,
    val thermalCondition: DeviceThermalCondition = DeviceThermalCondition.UNKNOWN,
) {
    /**
     * Transmit is blocked from SEVERE thermal upward or at 60 °C battery temperature; an unknown
     * temperature counts as 0.0, so it never blocks on its own.
     */
    val blocksTransmit: Boolean
        get() = thermalCondition in setOf(
            DeviceThermalCondition.SEVERE,
            DeviceThermalCondition.CRITICAL,
            DeviceThermalCondition.EMERGENCY,
            DeviceThermalCondition.SHUTDOWN,
        ) || (batteryTemperatureCelsius ?: 0.0) >= MAX_BATTERY_TEMPERATURE_CELSIUS

    private companion object {
        /** Battery temperature at or above which transmitting is blocked. */
        const val MAX_BATTERY_TEMPERATURE_CELSIUS = 60.0
    }
}
