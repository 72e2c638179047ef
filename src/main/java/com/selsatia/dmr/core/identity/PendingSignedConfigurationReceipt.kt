/*
 * Validated receipt for a pending signed configuration envelope: construction throws
 * IllegalArgumentException with a fixed code as the message when any field breaks its rules.
 */
package com.selsatia.dmr.core.identity

data class PendingSignedConfigurationReceipt(
    val envelopeId: String,
    val organizationId: String,
    val deviceId: String,
    val outcome: PendingSignedConfigurationOutcome,
    val appliedConfigVersion: String?,
    val createdAtMs: Long
) {
    init {
        envelopeId.requireCanonicalUuid("SIGNED_CONFIG_RECEIPT_ENVELOPE_ID_INVALID")
        organizationId.requireCanonicalUuid("SIGNED_CONFIG_RECEIPT_ORGANIZATION_ID_INVALID")
        deviceId.requireCanonicalUuid("SIGNED_CONFIG_RECEIPT_DEVICE_ID_INVALID")
        require(createdAtMs >= 0) { "SIGNED_CONFIG_RECEIPT_TIME_INVALID" }
        // APPLIED requires a config version and REJECTED forbids one, so REJECTED with version
        // "1.0" fails.
        require((outcome == PendingSignedConfigurationOutcome.APPLIED) == (appliedConfigVersion != null)) {
            "SIGNED_CONFIG_RECEIPT_OUTCOME_INVALID"
        }
        require(appliedConfigVersion == null || appliedConfigVersion.matches(Regex("[A-Za-z0-9._-]{1,80}"))) {
            "SIGNED_CONFIG_RECEIPT_CONFIG_VERSION_INVALID"
        }
    }
}

/**
 * Matches only lowercase hex in 8-4-4-4-12 groups, so uppercase UUIDs fail.
 */
private val CANONICAL_UUID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

/** Lowercase hyphenated UUID; anything else fails with [code] as the message. */
internal fun String.requireCanonicalUuid(code: String) {
    require(CANONICAL_UUID.matches(this)) { code }
}
