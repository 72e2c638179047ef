/*
 * Keeps one DeviceHealthSnapshot flow current from two feeds: battery-changed broadcasts supply
 * charge percent and temperature, and on Android 10 and later the PowerManager thermal listener
 * supplies the thermal condition. The thermal field is read once at construction, while the
 * battery fields stay null until the sticky broadcast is read in init. Each feed copies only its
 * own fields, so neither overwrites the other.
 */
package com.selsatia.dmr.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Aggregates device-health information from sticky Android broadcasts and SDK APIs. */
@Singleton
class AndroidDeviceHealthMonitor @Inject constructor(
    @ApplicationContext context: Context,
) : DeviceHealthSource {
    private val appContext = context.applicationContext
    private val powerManager = appContext.getSystemService(PowerManager::class.java)!!
    /**
     * This must follow powerManager and come before init, since initializers run in textual order:
     * the initial value reads powerManager, and init writes here through updateBattery.
     */
    private val mutableState = MutableStateFlow(
        DeviceHealthSnapshot(
            thermalCondition = currentThermalCondition(),
        ),
    )

    override val state: StateFlow<DeviceHealthSnapshot> = mutableState.asStateFlow()

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == Intent.ACTION_BATTERY_CHANGED) updateBattery(intent)
        }
    }

    /**
     * Registering a null receiver only returns the last sticky battery intent, or null if there is
     * none, so state is filled before the first live broadcast arrives.
     */
    init {
        // Read the sticky battery state once, then follow later updates.
        appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.let(::updateBattery)
        ContextCompat.registerReceiver(
            appContext,
            batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The thermal status listener exists only from API 29, so older devices keep UNKNOWN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            powerManager.addThermalStatusListener(
                ContextCompat.getMainExecutor(appContext),
                { status ->
                    mutableState.update { it.copy(thermalCondition = status.toThermalCondition()) }
                },
            )
        }
    }

    private fun updateBattery(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // A missing or invalid extra gives null. For example, level 37 with scale 50 gives 74.0,
        // which is truncated to 74 and clamped to 0..100.
        val percent = if (level < 0 || scale <= 0) null
        else (level * 100.0 / scale).toInt().coerceIn(0, 100)
        val temperatureTenths = intent
            .getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            .takeIf { it != Int.MIN_VALUE }
        // The extra is in tenths of a degree, so 315 becomes 31.5; readings outside -40 to 120 are
        // dropped as null.
        val temperature = temperatureTenths
            ?.div(10.0)
            ?.takeIf { it in -40.0..120.0 }
        mutableState.update {
            it.copy(
                batteryPercent = percent,
                batteryTemperatureCelsius = temperature,
            )
        }
    }

    private fun currentThermalCondition(): DeviceThermalCondition =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            powerManager.currentThermalStatus.toThermalCondition()
        } else {
            DeviceThermalCondition.UNKNOWN
        }
}
