/*
 * Turns a platform snapshot into a link decision by checking conditions in a fixed order where the
 * first match wins: missing permissions, Wi-Fi off, legacy location mode, then Wi-Fi Aware ahead
 * of Wi-Fi Direct.
 */
package com.selsatia.dmr.engine.mesh

import android.Manifest

object AndroidMeshPlatformPolicy {
    fun decide(snapshot: AndroidMeshPlatformSnapshot): AndroidMeshPlatformDecision = when {
        // The microphone code is reported only when RECORD_AUDIO is the sole missing permission;
        // RECORD_AUDIO plus any other permission gets the general code.
        snapshot.missingRuntimePermissions.isNotEmpty() -> AndroidMeshPlatformDecision(
            selectedKind = null,
            diagnosticCode = if (snapshot.missingRuntimePermissions ==
                setOf(Manifest.permission.RECORD_AUDIO)
            ) AndroidMeshPlatformCodes.MICROPHONE_PERMISSION_REQUIRED
            else AndroidMeshPlatformCodes.PERMISSION_REQUIRED,
            missingRuntimePermissions = snapshot.missingRuntimePermissions,
        )
        !snapshot.wifiEnabled -> AndroidMeshPlatformDecision(null, AndroidMeshPlatformCodes.WIFI_DISABLED)
        // Applies only at SDK 32 and below, so sdkInt 33 with location mode off falls through to
        // the transport checks.
        snapshot.sdkInt <= 32 && !snapshot.legacyLocationModeEnabled -> AndroidMeshPlatformDecision(
            selectedKind = null,
            diagnosticCode = AndroidMeshPlatformCodes.LEGACY_LOCATION_MODE_DISABLED,
        )
        snapshot.wifiAwareSupported && snapshot.wifiAwareAvailable -> AndroidMeshPlatformDecision(
            selectedKind = AndroidMeshLinkKind.WIFI_AWARE,
            diagnosticCode = AndroidMeshPlatformCodes.READY_WIFI_AWARE,
        )
        snapshot.wifiDirectSupported -> AndroidMeshPlatformDecision(
            selectedKind = AndroidMeshLinkKind.WIFI_DIRECT,
            diagnosticCode = AndroidMeshPlatformCodes.READY_WIFI_DIRECT,
        )
        else -> AndroidMeshPlatformDecision(
            selectedKind = null,
            diagnosticCode = when {
                // Reached only when Wi-Fi Direct is unsupported; the code says why Wi-Fi Aware
                // could not be used.
                snapshot.wifiAwareSupported && !snapshot.wifiAwareAvailable ->
                    AndroidMeshPlatformCodes.WIFI_AWARE_TEMPORARILY_UNAVAILABLE
                !snapshot.wifiAwareSupported ->
                    AndroidMeshPlatformCodes.WIFI_AWARE_UNSUPPORTED
                else -> AndroidMeshPlatformCodes.NO_REAL_WIFI_LINK
            },
        )
    }
}
