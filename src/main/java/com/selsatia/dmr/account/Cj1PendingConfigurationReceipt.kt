/*
 * Records one envelope's configuration receipt for a device and checks it on construction.
 */
package com.selsatia.dmr.account

data class Cj1PendingConfigurationReceipt(
    val envelopeId: String,
    val organizationId: String,
    val deviceId: String,
    val outcome: Cj1ConfigurationReceiptOutcome,
    val appliedConfigVersion: String?,
    val createdAtMs: Long,
) {
    init {
        // An APPLIED outcome requires a config version, and every other outcome requires null.
        require((outcome == Cj1ConfigurationReceiptOutcome.APPLIED) == (appliedConfigVersion != null))
        require(createdAtMs >= 0L)
    }
}
