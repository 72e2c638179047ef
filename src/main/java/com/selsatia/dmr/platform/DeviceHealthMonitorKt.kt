/*
 * Maps PowerManager thermal status codes onto DeviceThermalCondition one to one, with NONE
 * becoming NOMINAL; any other code becomes UNKNOWN. It is used both for the initial read and for
 * listener callbacks.
 */
@file:JvmName("DeviceHealthMonitorKt")

package com.selsatia.dmr.platform

import android.os.PowerManager

fun Int.toThermalCondition(): DeviceThermalCondition = when (this) {
    PowerManager.THERMAL_STATUS_NONE -> DeviceThermalCondition.NOMINAL
    PowerManager.THERMAL_STATUS_LIGHT -> DeviceThermalCondition.LIGHT
    PowerManager.THERMAL_STATUS_MODERATE -> DeviceThermalCondition.MODERATE
    PowerManager.THERMAL_STATUS_SEVERE -> DeviceThermalCondition.SEVERE
    PowerManager.THERMAL_STATUS_CRITICAL -> DeviceThermalCondition.CRITICAL
    PowerManager.THERMAL_STATUS_EMERGENCY -> DeviceThermalCondition.EMERGENCY
    PowerManager.THERMAL_STATUS_SHUTDOWN -> DeviceThermalCondition.SHUTDOWN
    else -> DeviceThermalCondition.UNKNOWN
}
