package com.selsatia.dmr.account

/**
 * Construction throws IllegalArgumentException for APPLIED without a version or REJECTED with one.
 */
data class Cj1ConfigurationReceipt(
        val envelopeId: String,
        val outcome: Cj1ConfigurationReceiptOutcome,
        val appliedConfigVersion: String?
) {
    init {
        // A config version is present exactly when the configuration was applied.
        require((outcome == Cj1ConfigurationReceiptOutcome.APPLIED) != (appliedConfigVersion == null))
    }
}
