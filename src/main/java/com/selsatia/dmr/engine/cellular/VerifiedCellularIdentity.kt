/*
 * Bundles a radio's verified identity: certificate and key fingerprint, permitted talkgroups and
 * private calls, and instants for expiry and the signature and revocation checks. The class only
 * stores these values; nothing here enforces expiry or the revoked flag.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Instant

data class VerifiedCellularIdentity(
    val radioId: Int,
    val signedAlias: String,
    val certificateId: String,
    val publicKeyFingerprintSha256: String,
    val allowedTalkgroupIds: Set<Int>,
    val privateCallsAllowed: Boolean,
    val expiresAt: Instant,
    val signatureVerifiedAt: Instant,
    val revocationCheckedAt: Instant,
    val verificationEvidenceId: String,
    val revoked: Boolean,
)
