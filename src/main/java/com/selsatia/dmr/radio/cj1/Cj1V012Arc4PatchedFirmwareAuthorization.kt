/*
 * Issues a stateless lab-only authorization whose existence is the only proof that its factory
 * checks passed, since the private constructor leaves the two companion factories as the only way
 * to create one. Each factory runs its require checks in order and throws IllegalArgumentException
 * on the first false one. The module and model constants are taken from
 * Cj1V012Arc4DeviceAuthorization so both classes compare against the same strings.
 */
package com.selsatia.dmr.radio.cj1

import java.util.Locale

/**
 * Lab-only authorization minted from acknowledged sacrificial-flash or selector-readback evidence.
 */
class Cj1V012Arc4PatchedFirmwareAuthorization private constructor() {
    companion object {
        /**
         * Stored as uppercase hex; the lab-flash factory uppercases its input before comparing.
         */
        const val EXACT_TARGET_SHA256 =
            "6202CD5E1B0A89A25726907D0C8338285C5D3B66069E78E88AB58AC6F6FF2530"

        const val EXACT_MODULE_IDENTITY = Cj1V012Arc4DeviceAuthorization.EXACT_MODULE_IDENTITY

        const val EXACT_DEVICE_MODEL = Cj1V012Arc4DeviceAuthorization.EXACT_DEVICE_MODEL

        /**
         * All five evidence flags must be true and both identity strings must match exactly.
         */
        fun fromConfirmedSacrificialSelectorReadback(
            compileTimeArc4LabBuild: Boolean,
            stateCommandAcknowledged: Boolean,
            selectorHandlerAcknowledged: Boolean,
            coldBootRecovered: Boolean,
            selectorReadbackConfirmed: Boolean,
            moduleIdentity: String,
            deviceModel: String,
        ): Cj1V012Arc4PatchedFirmwareAuthorization {
            // These checks share a generic message, so the exception text alone does not say which
            // requirement failed.
            require(compileTimeArc4LabBuild) { "Failed requirement." }
            require(stateCommandAcknowledged) { "Failed requirement." }
            require(selectorHandlerAcknowledged) { "Failed requirement." }
            require(coldBootRecovered) { "Failed requirement." }
            require(selectorReadbackConfirmed) { "Failed requirement." }
            require(moduleIdentity == EXACT_MODULE_IDENTITY) { "Failed requirement." }
            require(deviceModel == EXACT_DEVICE_MODEL) { "Failed requirement." }

            return Cj1V012Arc4PatchedFirmwareAuthorization()
        }

        fun fromAcknowledgedSacrificialLabFlash(
            compileTimeArc4LabBuild: Boolean,
            terminalBlockAcknowledged: Boolean,
            targetSha256: String,
            moduleIdentity: String,
            deviceModel: String,
        ): Cj1V012Arc4PatchedFirmwareAuthorization {
            require(compileTimeArc4LabBuild) {
                "Patched-firmware authorization is restricted to the isolated ARC4 lab variant."
            }
            require(terminalBlockAcknowledged) {
                "The V012 updater terminal block was not acknowledged."
            }
            // Uppercasing with Locale.ROOT avoids locale-specific case mapping, so a lowercase or
            // mixed-case hex digest with the same characters is accepted.
            require(
                targetSha256.uppercase(Locale.ROOT) == EXACT_TARGET_SHA256,
            ) { "Failed requirement." }
            require(moduleIdentity == EXACT_MODULE_IDENTITY) { "Failed requirement." }
            require(deviceModel == EXACT_DEVICE_MODEL) { "Failed requirement." }

            return Cj1V012Arc4PatchedFirmwareAuthorization()
        }
    }
}
