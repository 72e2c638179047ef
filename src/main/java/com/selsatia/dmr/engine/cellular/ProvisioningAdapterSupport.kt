/*
 * Records which provisioning checks a cellular adapter supports, alongside its acceptance result.
 */
package com.selsatia.dmr.engine.cellular

data class ProvisioningAdapterSupport(
    val acceptance: CellularAdapterAcceptance,
    val signedRadioIds: Boolean,
    val signedAliases: Boolean,
    val expirationChecks: Boolean,
    val revocationChecks: Boolean,
    val talkgroupAuthorization: Boolean,
)
