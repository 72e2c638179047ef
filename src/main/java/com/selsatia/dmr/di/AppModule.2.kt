package com.selsatia.dmr.di

import android.os.Build
import com.selsatia.dmr.engine.hybrid.HybridAuthorizationFailurePolicy
import com.selsatia.dmr.radio.cj1.Cj1V012Arc4DeviceAuthorization

/**
 * Gate for the CJ1-hosted embedded voice path.
 *
 * Kept as a small pure helper so the platform gate is testable without Android.
 *
 * @return true only on ComJoTRadios/CJ_1UV/CJ_1UV when [buildEnabled]; false otherwise.
 */
internal fun cj1EmbeddedVoicePathEnabled(
    buildEnabled: Boolean,
    manufacturer: String,
    device: String,
    product: String,
): Boolean = buildEnabled && cj1RfPrimaryPlatform(manufacturer, device, product)

/** `true` only when the given [android.os.Build] fields identify the ComJoTRadios CJ_1UV platform. */
internal fun cj1RfPrimaryPlatform(manufacturer: String, device: String, product: String): Boolean =
    manufacturer == "ComJoTRadios" && device == "CJ_1UV" && product == "CJ_1UV"

/** On the CJ1 platform an authorization failure returns to CJ1 RF; elsewhere the selected add-on is disconnected. */
internal fun hybridAuthorizationFailurePolicyForPlatform(
    manufacturer: String,
    device: String,
    product: String,
): HybridAuthorizationFailurePolicy = if (
    cj1RfPrimaryPlatform(manufacturer, device, product)
) {
    // All three Build fields must match exactly and case-sensitively; the right manufacturer on
    // another device still falls through to disconnecting the add-on.
    HybridAuthorizationFailurePolicy.RETURN_TO_CJ1_RF
} else {
    HybridAuthorizationFailurePolicy.DISCONNECT_SELECTED_ADD_ON
}

/**
 * Builds the CJ1 V012 ARC4 device authorization from this device's [Build] fields,
 * or returns null when it cannot be created.
 */
internal fun fieldVerifiedCj1V012Arc4AuthorizationOrNull(): Cj1V012Arc4DeviceAuthorization? = try {
    // Null Build strings become empty strings, and an empty SUPPORTED_ABIS array gives an empty
    // primary ABI.
    Cj1V012Arc4DeviceAuthorization.fromPublicBetaSelectorOneReceipt(
        peerHardwareAuthenticated = true,
        transportServiceAuthenticatedAtStart = true,
        serviceUid = 1,
        boundServiceIsDirectlyForegroundOrTopApp = true,
        firmwareIsAdministrativeColdFallback = true,
        peerLifetimeCoversRuntime = true,
        peerBrand = Build.MANUFACTURER.orEmpty(),
        peerModel = Build.MODEL.orEmpty(),
        peerDevice = Build.DEVICE.orEmpty(),
        peerProduct = Build.PRODUCT.orEmpty(),
        peerAndroidVersion = Build.VERSION.RELEASE.orEmpty(),
        peerSdkInt = Build.VERSION.SDK_INT,
        peerBoard = Build.BOARD.orEmpty(),
        peerHardware = Build.HARDWARE.orEmpty(),
        peerPrimaryAbi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty(),
        peerFingerprint = Build.FINGERPRINT.orEmpty(),
        authenticatedPeerRevision = "DMR003N.UV4P.V012",
    )
} catch (e: Throwable) {
    // Catching Throwable means errors as well as exceptions from the factory become null, so
    // callers must handle a missing authorization.
    null
}
