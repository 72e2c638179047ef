/*
 * Reports whether the device is ready for mesh links: Wi-Fi on, Wi-Fi Aware support and
 * availability, Wi-Fi Direct support, location mode on older releases, and which runtime
 * permissions are still missing. snapshot() reads live system state on every call. changes
 * registers one broadcast receiver per collector for Wi-Fi, Aware, location-mode and P2P state
 * changes. It sends a fresh snapshot on each broadcast, plus one at start, and drops consecutive
 * equal snapshots. The receiver is unregistered when the collector cancels.
 */
package com.selsatia.dmr.engine.mesh

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.provider.Settings
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class FrameworkAndroidMeshPlatformProbe(
    context: Context,
) : AndroidMeshPlatformProbe {
    /**
     * The application context is used so the receiver registration and service lookups are not
     * tied to the caller's context.
     */
    private val appContext = context.applicationContext

    /**
     * This is a cold flow: each collector registers and later unregisters its own receiver, and
     * distinctUntilChanged suppresses repeats such as a broadcast that changed nothing the
     * snapshot reports.
     */
    override val changes: Flow<AndroidMeshPlatformSnapshot> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // trySend never suspends inside the broadcast callback; if the channel buffer is
                // full, this snapshot is dropped.
                trySend(snapshot())
            }
        }
        val filter = IntentFilter().apply {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction("android.net.wifi.aware.action.WIFI_AWARE_STATE_CHANGED")
            addAction(LocationManager.MODE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, registration takes an explicit export flag, and this receiver
            // is registered as exported.
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(receiver, filter)
        }
        // The initial snapshot lets a collector get the current state before any broadcast
        // arrives.
        trySend(snapshot())
        awaitClose {
            // Failures during unregistering are swallowed so closing the flow cannot throw.
            runCatching { appContext.unregisterReceiver(receiver) }
        }
    }.distinctUntilChanged()

    override fun snapshot(): AndroidMeshPlatformSnapshot {
        val packageManager = appContext.packageManager
        val wifi = appContext.getSystemService(WifiManager::class.java)
        val aware = appContext.getSystemService(WifiAwareManager::class.java)
        val location = appContext.getSystemService(LocationManager::class.java)
        // Aware counts as supported only when the feature flag is declared and the service lookup
        // returned a manager.
        val awareSupported = packageManager.hasSystemFeature(
            PackageManager.FEATURE_WIFI_AWARE,
        ) && aware != null
        val wifiP2pSupported = packageManager.hasSystemFeature(
            PackageManager.FEATURE_WIFI_DIRECT,
        ) && appContext.getSystemService("wifip2p") != null
        return AndroidMeshPlatformSnapshot(
            sdkInt = Build.VERSION.SDK_INT,
            wifiEnabled = wifi?.isWifiEnabled == true,
            legacyLocationModeEnabled = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                // Location mode is checked only on API 32 and lower.
                locationModeEnabled(location)
            } else {
                // On API 33 and later, this field is always reported as enabled.
                true
            },
            wifiAwareSupported = awareSupported,
            wifiAwareAvailable = awareSupported && aware?.isAvailable == true,
            wifiDirectSupported = wifiP2pSupported,
            missingRuntimePermissions = requiredRuntimePermissions(Build.VERSION.SDK_INT)
                .filter {
                    // Only ungranted permissions are kept. For example, on API 33 with
                    // RECORD_AUDIO granted, the result is {NEARBY_WIFI_DEVICES}.
                    appContext.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                }
                .toSet(),
        )
    }

    private fun locationModeEnabled(manager: LocationManager?): Boolean {
        // A missing LocationManager is reported as location off.
        if (manager == null) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled
        }
        // Before API 28, the secure setting is read instead, and an absent value defaults to OFF,
        // so it reads as disabled.
        @Suppress("DEPRECATION")
        val mode = Settings.Secure.getInt(
            appContext.contentResolver,
            Settings.Secure.LOCATION_MODE,
            Settings.Secure.LOCATION_MODE_OFF,
        )
        return mode != Settings.Secure.LOCATION_MODE_OFF
    }

    companion object {
        /**
         * The sdkInt parameter lets callers ask for another API level; snapshot passes the current
         * one explicitly.
         */
        fun requiredRuntimePermissions(sdkInt: Int = Build.VERSION.SDK_INT): Set<String> =
            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later: nearby Wi-Fi devices plus audio.
                setOf(
                    Manifest.permission.NEARBY_WIFI_DEVICES,
                    Manifest.permission.RECORD_AUDIO,
                )
            } else {
                // Below API 33: coarse and fine location plus audio.
                setOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.RECORD_AUDIO,
                )
            }
    }
}
