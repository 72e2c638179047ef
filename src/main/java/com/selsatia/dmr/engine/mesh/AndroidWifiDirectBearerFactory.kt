/*
 * Opens a Wi-Fi Direct bearer session only after a platform snapshot shows permissions, Wi-Fi,
 * Wi-Fi Direct support and, below API 33, location mode are all in place, and the beacon's network
 * id matches; any failure, including the require, becomes a failed Result through runCatching.
 */
package com.selsatia.dmr.engine.mesh

import android.content.Context
import android.os.Build

class AndroidWifiDirectBearerFactory(
    context: Context,
    private val platformProbe: AndroidMeshPlatformProbe = FrameworkAndroidMeshPlatformProbe(context),
) : RealAndroidMeshBearerFactory {
    private val appContext = context.applicationContext

    override val kind: AndroidMeshLinkKind = AndroidMeshLinkKind.WIFI_DIRECT

    override suspend fun open(
        localBeacon: SignedMeshDiscoveryBeacon,
        expectedNetworkId: String,
    ): Result<RealAndroidMeshBearerSession> = runCatching {
        val snapshot = platformProbe.snapshot()
        val decision = AndroidMeshPlatformPolicy.decide(snapshot)
        if (
            snapshot.missingRuntimePermissions.isNotEmpty() ||
            !snapshot.wifiEnabled ||
            (snapshot.sdkInt < Build.VERSION_CODES.TIRAMISU && !snapshot.legacyLocationModeEnabled) ||
            !snapshot.wifiDirectSupported
        ) {
            // The policy's diagnostic code is reused unless it reports Wi-Fi Aware as ready, since
            // that says nothing about Wi-Fi Direct; then a generic unsupported code is used.
            throw RealMeshBearerException(
                decision.diagnosticCode.takeUnless { it == "MESH_ANDROID_WIFI_AWARE_READY" }
                    ?: "MESH_ANDROID_WIFI_DIRECT_UNSUPPORTED",
            )
        }
        // Checked after the platform gate, so a device that is not ready reports that first.
        require(localBeacon.networkId == expectedNetworkId) { "MESH_DIRECT_NETWORK_MISMATCH" }
        AndroidWifiDirectBearerSession(
            appContext,
            localBeacon,
            expectedNetworkId,
        )
    }
}
