package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioDiagnostics
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.platform.DeviceHealthSnapshot

/** The handset's battery and temperature readings fill what the radio module did not report. */
internal fun RadioState.withDeviceHealth(health: DeviceHealthSnapshot): RadioState = copy(
    batteryPercent = batteryPercent ?: health.batteryPercent,
    temperatureCelsius = temperatureCelsius ?: health.batteryTemperatureCelsius,
)

internal fun RadioDiagnostics.withDeviceHealth(health: DeviceHealthSnapshot): RadioDiagnostics = copy(
    batteryPercent = batteryPercent ?: health.batteryPercent,
    temperatureCelsius = temperatureCelsius ?: health.batteryTemperatureCelsius,
)
