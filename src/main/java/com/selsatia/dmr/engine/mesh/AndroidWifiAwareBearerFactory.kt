/*
 * Opens a Wi-Fi Aware bearer session only after checking the OS level, the link the platform
 * policy chooses and the beacon's network; runCatching turns each refusal into a failed Result.
 */
package com.selsatia.dmr.engine.mesh

import android.content.Context
import android.os.Build

class AndroidWifiAwareBearerFactory(
  context: Context,
  private val platformProbe: AndroidMeshPlatformProbe = FrameworkAndroidMeshPlatformProbe(context),
) : RealAndroidMeshBearerFactory {
  /**
   * Sessions receive the application context rather than the caller's possibly shorter-lived
   * context.
   */
  private val appContext = context.applicationContext
  override val kind = AndroidMeshLinkKind.WIFI_AWARE

  override suspend fun open(
    localBeacon: SignedMeshDiscoveryBeacon,
    expectedNetworkId: String,
  ): Result<RealAndroidMeshBearerSession> = runCatching {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      throw RealMeshBearerException("MESH_ANDROID_WIFI_AWARE_UNSUPPORTED", directFallbackPermitted = true)
    }
    val decision = AndroidMeshPlatformPolicy.decide(platformProbe.snapshot())
    if (decision.selectedKind != AndroidMeshLinkKind.WIFI_AWARE) {
      // Direct fallback is permitted only when no runtime permissions are missing, so a policy
      // that picks another link still allows it.
      throw RealMeshBearerException(
        decision.diagnosticCode,
        directFallbackPermitted = decision.missingRuntimePermissions.isEmpty(),
      )
    }
    require(localBeacon.networkId == expectedNetworkId) { "MESH_AWARE_NETWORK_MISMATCH" }
    AndroidWifiAwareBearerSession(appContext, localBeacon, expectedNetworkId)
  }
}
