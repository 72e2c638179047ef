/*
 * Gates the ARC4 path behind an immutable authorization object that only the companion factories
 * can create, because the constructor is private. Both digest-bound factories pass through mint,
 * which copies and wipes the caller's digest and then runs ordered require checks. The public-beta
 * factory checks Android build properties and stores no digest. Each failed check throws
 * IllegalArgumentException carrying its own message. Callers then query the instance through
 * requiresDeviceBinding, deviceBindingMatches, moduleMatches and permitsEncryptedTransmit.
 */
package com.selsatia.dmr.radio.cj1

import java.security.MessageDigest

/**
 * Authorization for the isolated CJ-1 V012 ARC4 path.
 *
 * Either bound to a SHA-256 device digest (field-verified or legacy owner-test receipt), or
 * scoped to the exact public beta device class, which skips the device binding check.
 */
class Cj1V012Arc4DeviceAuthorization private constructor(
    private val expectedDeviceBindingSha256: ByteArray?,
    private val exactPublicBetaDeviceClass: Boolean,
    private val bidirectionalMotorolaInteropVerified: Boolean,
) {
    /**
     * False only for the public-beta instance, which is built with a null digest; both mint-built
     * variants hold a 32-byte copy.
     */
    internal fun requiresDeviceBinding(): Boolean = expectedDeviceBindingSha256 != null

    /**
     * Result for the public-beta class is true for any input, null included. Every other instance
     * needs a 32-byte observed digest equal to the stored one.
     */
    internal fun deviceBindingMatches(observedSha256: ByteArray?): Boolean {
        if (exactPublicBetaDeviceClass) {
            return true
        }
        // With no stored digest the check returns false rather than passing.
        val expected = expectedDeviceBindingSha256 ?: return false
        // A null or wrong-length observation is rejected before comparing, so a 31- or 33-byte
        // array fails here.
        if (observedSha256 == null || observedSha256.size != SHA256_BYTES) {
            return false
        }

        // Equal-length arrays reach this point and are compared byte for byte; any differing byte
        // gives false.
        return MessageDigest.isEqual(expected, observedSha256)
    }

    /**
     * Exact, case-sensitive equality with the V012 identity; null never matches.
     */
    internal fun moduleMatches(moduleFirmware: String?): Boolean =
        moduleFirmware == EXACT_MODULE_IDENTITY

    /**
     * True for instances from fromFieldVerifiedSelectorOneReceipt and
     * fromPublicBetaSelectorOneReceipt; the deprecated legacy factory passes false, so its
     * instances can bind a device but never permit encrypted transmit.
     */
    internal fun permitsEncryptedTransmit(): Boolean = bidirectionalMotorolaInteropVerified

    /**
     * Keeps the stored digest and flags out of logs and string templates.
     */
    override fun toString(): String =
        "Cj1V012Arc4DeviceAuthorization([REDACTED])"

    companion object {
        /**
         * Every factory requires the selector readback to equal this value; a confirmed readback
         * of 2 still fails.
         */
        const val ARC4_SELECTOR = 1
        const val ARC4_KEY_BITS = 40
        const val EXACT_MODULE_IDENTITY = "DMR003N.UV4P.V012"
        const val EXACT_DEVICE_MODEL = "CJ_1UV"
        const val EXACT_ANDROID_MANUFACTURER = "ComJoTRadios"
        const val EXACT_ANDROID_RELEASE = "14"
        const val EXACT_ANDROID_API_LEVEL = 34
        const val EXACT_ANDROID_BOARD = "k65v1_64_bsp"
        const val EXACT_ANDROID_HARDWARE = "mt6765"
        const val EXACT_ANDROID_PRIMARY_ABI = "arm64-v8a"
        const val EXACT_ANDROID_FINGERPRINT =
            "MAZE_SPEED/Q99/Q99:12/SP1A.210812.016/1710733564:user/release-keys"
        /**
         * Bounds the key ID to one unsigned byte; Cj1V012Arc4Mode4Payload.enable checks against it
         * before writing the ID byte.
         */
        val KEY_ID_RANGE: IntRange = 0..255

        /**
         * The owner-test build flag fills mint's scope slot, and transmit interop is never asked
         * for, which is why the result is receive-only.
         */
        @Deprecated("Use fromFieldVerifiedSelectorOneReceipt for the proven production path.")
        fun fromConfirmedSelectorOneReceipt(
            ownerTestBuild: Boolean,
            selectorReadbackConfirmed: Boolean,
            selectorReadbackValue: Int,
            motorolaReceiveInteropConfirmed: Boolean,
            clearRollbackConfirmed: Boolean,
            deviceModel: String,
            moduleFirmware: String,
            expectedDeviceBindingSha256: ByteArray,
        ): Cj1V012Arc4DeviceAuthorization = mint(
            authorizationScopeConfirmed = ownerTestBuild,
            authorizationScopeFailure = "Selector-1 ARC4 legacy authorization is restricted to the owner-test build.",
            selectorReadbackConfirmed = selectorReadbackConfirmed,
            selectorReadbackValue = selectorReadbackValue,
            motorolaReceiveInteropConfirmed = motorolaReceiveInteropConfirmed,
            clearRollbackConfirmed = clearRollbackConfirmed,
            deviceModel = deviceModel,
            moduleFirmware = moduleFirmware,
            expectedDeviceBindingSha256 = expectedDeviceBindingSha256,
            bidirectionalMotorolaInteropVerified = false,
        )

        /**
         * Checks run in source order and the first mismatch throws: build flag, manufacturer,
         * device and product (both must equal the model string), release, API level, board and
         * hardware, ABI, fingerprint, selector, both interop directions, rollback, model, module.
         * No digest is taken, so the instance skips device binding and permits transmit.
         */
        fun fromPublicBetaSelectorOneReceipt(
            publicBetaBuild: Boolean,
            selectorReadbackConfirmed: Boolean,
            selectorReadbackValue: Int,
            motorolaReceiveInteropConfirmed: Boolean,
            motorolaTransmitInteropConfirmed: Boolean,
            clearRollbackConfirmed: Boolean,
            manufacturer: String,
            deviceModel: String,
            device: String,
            product: String,
            androidRelease: String,
            androidApiLevel: Int,
            board: String,
            hardware: String,
            primaryAbi: String,
            fingerprint: String,
            moduleFirmware: String,
        ): Cj1V012Arc4DeviceAuthorization {
            require(publicBetaBuild) {
                "The class-scoped ARC4 receipt is restricted to the CJ-1 public beta build."
            }
            require(manufacturer == EXACT_ANDROID_MANUFACTURER) {
                "The ARC4 beta receipt does not match this manufacturer."
            }
            require(device == EXACT_DEVICE_MODEL && product == EXACT_DEVICE_MODEL) {
                "The ARC4 beta receipt does not match this CJ-1 product."
            }
            require(androidRelease == EXACT_ANDROID_RELEASE) {
                "The ARC4 beta receipt does not match this Android release."
            }
            require(androidApiLevel == EXACT_ANDROID_API_LEVEL) {
                "The ARC4 beta receipt does not match this Android API level."
            }
            require(board == EXACT_ANDROID_BOARD && hardware == EXACT_ANDROID_HARDWARE) {
                "The ARC4 beta receipt does not match this CJ-1 hardware platform."
            }
            require(primaryAbi == EXACT_ANDROID_PRIMARY_ABI) {
                "The ARC4 beta receipt does not match this CJ-1 ABI."
            }
            require(fingerprint == EXACT_ANDROID_FINGERPRINT) {
                "The ARC4 beta receipt does not match the supported CJ-1 firmware build."
            }
            require(selectorReadbackConfirmed && selectorReadbackValue == ARC4_SELECTOR) {
                "The exact V012 selector-1 prerequisite has not been confirmed."
            }
            require(motorolaReceiveInteropConfirmed && motorolaTransmitInteropConfirmed) {
                "Bidirectional Motorola ARC4 interoperability has not been confirmed."
            }
            require(clearRollbackConfirmed) {
                "The clear-mode rollback has not been confirmed."
            }
            require(deviceModel == EXACT_DEVICE_MODEL) {
                "The ARC4 beta receipt does not match this CJ-1 model."
            }
            require(moduleFirmware == EXACT_MODULE_IDENTITY) {
                "The ARC4 beta receipt does not match the exact V012 module."
            }
            return Cj1V012Arc4DeviceAuthorization(
                expectedDeviceBindingSha256 = null,
                exactPublicBetaDeviceClass = true,
                bidirectionalMotorolaInteropVerified = true,
            )
        }

        /**
         * The transmit-interop flag fills mint's scope slot, so a missing transmit confirmation
         * fails first with the transmit message, before the selector is checked.
         */
        fun fromFieldVerifiedSelectorOneReceipt(
            selectorReadbackConfirmed: Boolean,
            selectorReadbackValue: Int,
            motorolaReceiveInteropConfirmed: Boolean,
            motorolaTransmitInteropConfirmed: Boolean,
            clearRollbackConfirmed: Boolean,
            deviceModel: String,
            moduleFirmware: String,
            expectedDeviceBindingSha256: ByteArray,
        ): Cj1V012Arc4DeviceAuthorization = mint(
            authorizationScopeConfirmed = motorolaTransmitInteropConfirmed,
            authorizationScopeFailure = "Motorola ARC4 encrypted-transmit interoperability has not been confirmed.",
            selectorReadbackConfirmed = selectorReadbackConfirmed,
            selectorReadbackValue = selectorReadbackValue,
            motorolaReceiveInteropConfirmed = motorolaReceiveInteropConfirmed,
            clearRollbackConfirmed = clearRollbackConfirmed,
            deviceModel = deviceModel,
            moduleFirmware = moduleFirmware,
            expectedDeviceBindingSha256 = expectedDeviceBindingSha256,
            bidirectionalMotorolaInteropVerified = true,
        )

        /**
         * Shared by the two digest-bound factories. The caller's digest array is always zeroed
         * before the remaining checks run, so callers cannot reuse it after either outcome.
         */
        private fun mint(
            authorizationScopeConfirmed: Boolean,
            authorizationScopeFailure: String,
            selectorReadbackConfirmed: Boolean,
            selectorReadbackValue: Int,
            motorolaReceiveInteropConfirmed: Boolean,
            clearRollbackConfirmed: Boolean,
            deviceModel: String,
            moduleFirmware: String,
            expectedDeviceBindingSha256: ByteArray,
            bidirectionalMotorolaInteropVerified: Boolean,
        ): Cj1V012Arc4DeviceAuthorization {
            // The size check runs inside try so that even a wrong-length input is zeroed by the
            // finally block; the copy is taken first, so zeroing the caller's array does not
            // affect it.
            val deviceBinding = try {
                require(expectedDeviceBindingSha256.size == SHA256_BYTES) {
                    "The CJ-1 device-binding digest must be SHA-256."
                }
                expectedDeviceBindingSha256.copyOf()
            } finally {
                expectedDeviceBindingSha256.fill(0)
            }

            // Any check failure below zeroes the private copy before rethrowing, so only
            // successfully built instances keep a digest.
            return try {
                require(authorizationScopeConfirmed) { authorizationScopeFailure }
                require(selectorReadbackConfirmed && selectorReadbackValue == ARC4_SELECTOR) {
                    "The exact V012 selector-1 readback has not been confirmed."
                }
                require(motorolaReceiveInteropConfirmed) {
                    "Motorola-to-CJ-1 ARC4 receive interoperability has not been confirmed."
                }
                require(clearRollbackConfirmed) {
                    "The clear-mode rollback has not been confirmed."
                }
                require(deviceModel == EXACT_DEVICE_MODEL) {
                    "The ARC4 receipt does not match this CJ-1 model."
                }
                require(moduleFirmware == EXACT_MODULE_IDENTITY) {
                    "The ARC4 receipt does not match the exact V012 module."
                }
                // Runs on the copy, which is still intact after the caller's array was wiped; a
                // digest made only of zero bytes is rejected.
                require(deviceBinding.any { it != 0.toByte() }) {
                    "The CJ-1 device-binding digest cannot be all zero."
                }

                Cj1V012Arc4DeviceAuthorization(
                    deviceBinding,
                    exactPublicBetaDeviceClass = false,
                    bidirectionalMotorolaInteropVerified = bidirectionalMotorolaInteropVerified,
                )
            } catch (error: Throwable) {
                deviceBinding.fill(0)
                throw error
            }
        }

        /**
         * Length of a SHA-256 digest in bytes; used both when minting and when checking observed
         * digests.
         */
        private const val SHA256_BYTES = 32
    }
}
