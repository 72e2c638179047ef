/*
 * Configuration settings whose constructor rejects disallowed combinations by throwing
 * IllegalArgumentException.
 */
package com.selsatia.dmr.account

data class Cj1SignedConfigurationPayload(
    val configVersion: String,
    val requestedTransport: Cj1RequestedTransport,
    val allowAutomaticHandoff: Boolean,
    val handoffWhileKeyed: Boolean,
    val nearbyEnabled: Boolean,
    val physicalProfile: Cj1PhysicalProfile,
    val bluetoothPttEnabled: Boolean,
    val bluetoothAudioRoute: Cj1BluetoothAudioRoute,
    val diagnosticsAllowed: Boolean,
    val diagnosticsExcluded: Set<String>,
) {
    init {
        // Between 1 and 80 letters, digits, dots, underscores or hyphens: "v1.2" passes, while ""
        // or "v 1" fails.
        require(Regex("[A-Za-z0-9._-]{1,80}").matches(configVersion))
        // AUTO needs allowAutomaticHandoff true; RF or CELLULAR need it false.
        require((requestedTransport == Cj1RequestedTransport.AUTO) == allowAutomaticHandoff)
        // True here always throws.
        require(handoffWhileKeyed == false)
        // Extra exclusions are allowed beyond the required ones.
        require(diagnosticsExcluded.containsAll(REQUIRED_DIAGNOSTIC_EXCLUSIONS))
    }
}
