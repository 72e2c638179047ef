package com.selsatia.dmr.radio.cj1

/**
 * Explicit USB access policy for the CJ-1 connection.
 */
class Cj1UsbConfiguration private constructor(
    internal val accessPolicy: Cj1UsbAccessPolicy,
) {
    /**
     * Every instance comes from one of these factories, because the constructor is private.
     */
    companion object {
        /**
         * 115,200 lies inside the 1,200..3,000,000 range that both factories accept.
         */
        const val LAB_CANDIDATE_BAUD_RATE: Int = 115_200

        /** Policy used when no verified USB identity/baud is supplied. */
        fun unconfigured(): Cj1UsbConfiguration =
            Cj1UsbConfiguration(Cj1UsbAccessPolicy.Unconfigured)

        /**
         * Policy for a baud rate and an exact, non-empty VID/PID set that have been
         * verified on hardware.
         */
        fun verifiedHardware(
            verifiedBaudRate: Int,
            allowedDevices: Set<Cj1UsbDeviceId>,
        ): Cj1UsbConfiguration {
            // Bounds are inclusive. A value outside them throws IllegalArgumentException before
            // any policy is built.
            require(verifiedBaudRate in 1_200..3_000_000) {
                "CJ-1 USB baud rate must be between 1,200 and 3,000,000."
            }
            // An empty set is rejected, so a verified policy always names at least one device.
            require(allowedDevices.isNotEmpty()) {
                "Verified CJ-1 USB configuration requires at least one exact VID/PID."
            }
            return Cj1UsbConfiguration(
                Cj1UsbAccessPolicy.VerifiedHardware(verifiedBaudRate, allowedDevices.toSet()),
            )
        }

        /**
         * Explicit lab-only discovery policy using a candidate baud rate.
         */
        fun controlledLabDiscovery(candidateBaudRate: Int): Cj1UsbConfiguration {
            // Same bounds as the verified policy.
            require(candidateBaudRate in 1_200..3_000_000) {
                "CJ-1 USB baud rate must be between 1,200 and 3,000,000."
            }
            return Cj1UsbConfiguration(Cj1UsbAccessPolicy.ControlledLabDiscovery(candidateBaudRate))
        }
    }
}
