/*
 * Checks a signed JSON registry envelope, then decides for one device build whether a privacy
 * capability may be reported as verified. load runs cheap size and clock checks first. It then
 * parses the canonical envelope, verifies the signature over the raw payload bytes, parses and
 * time-checks the payload and builds a rollback checkpoint, turning every failure into a Rejected
 * reason. deriveGate takes that result and the checkpoint the caller actually committed, so it can
 * only pass once load's checkpoint has been stored. Record matching narrows in stages (device,
 * module firmware, protocol, linkd build) and reports the first stage that comes up empty.
 */
package com.selsatia.dmr.core.security

import java.io.IOException
import java.security.GeneralSecurityException
import org.json.JSONException

class SignedPrivacyCapabilityRegistryLoader(
    private val trustAnchor: PrivacyRegistryTrustAnchor,
    private val policy: PrivacyRegistryVerificationPolicy = PrivacyRegistryVerificationPolicy(),
) {
    @Throws(IOException::class)
    fun load(
        signedRegistryUtf8: ByteArray?,
        nowEpochMs: Long,
        rollbackState: PrivacyRegistryRollbackState?,
    ): PrivacyRegistryLoadResult {
        // Null and zero-length input both count as an absent registry.
        if (signedRegistryUtf8 == null || signedRegistryUtf8.isEmpty()) {
            return rejected(PrivacyCapabilityGateReason.REGISTRY_ABSENT)
        }
        if (signedRegistryUtf8.size > policy.maximumEnvelopeBytes) {
            return rejected(PrivacyCapabilityGateReason.REGISTRY_TOO_LARGE)
        }
        // A negative clock is rejected before any parsing work is done.
        if (nowEpochMs < 0L) {
            return rejected(PrivacyCapabilityGateReason.CLOCK_INVALID)
        }
        return try {
            val envelope = canonicalObject(
                signedRegistryUtf8,
                PrivacyCapabilityGateReason.REGISTRY_NON_CANONICAL,
            )
            requireExactKeys(envelope, ENVELOPE_FIELDS)
            val algorithm = envelope.requireString("algorithm")
            val keyId = envelope.requireString("keyId")
            // The algorithm and signer are checked before the signature is decoded, so an
            // untrusted key id never reaches verification.
            if (algorithm != "ES256" || keyId != trustAnchor.keyId) {
                throw RegistryRejected(PrivacyCapabilityGateReason.SIGNER_NOT_TRUSTED)
            }
            // The minimum of 2 raw bytes is the size of the smallest JSON object, "{}".
            val payloadBytes = decodeCanonicalBase64Url(
                envelope.requireString("payload"),
                minimumRawSize = 2,
                maximumRawSize = policy.maximumPayloadBytes,
            ) ?: throw RegistryRejected(PrivacyCapabilityGateReason.REGISTRY_MALFORMED)
            val signatureBytes = decodeCanonicalBase64Url(
                envelope.requireString("signature"),
                minimumRawSize = 8,
                maximumRawSize = 72,
            ) ?: throw RegistryRejected(PrivacyCapabilityGateReason.SIGNATURE_INVALID)
            try {
                // The canonical-form check runs before cryptographic verification, and either
                // failing gives SIGNATURE_INVALID.
                if (!isCanonicalLowSEs256Signature(signatureBytes) ||
                    !verifyRegistrySignature(trustAnchor.publicKey, trustAnchor.keyId, payloadBytes, signatureBytes)
                ) {
                    throw RegistryRejected(PrivacyCapabilityGateReason.SIGNATURE_INVALID)
                }
                // Payload JSON is parsed only after the signature holds, so unsigned bytes never
                // reach the parser.
                val payload = canonicalObject(
                    payloadBytes,
                    PrivacyCapabilityGateReason.PAYLOAD_NON_CANONICAL,
                )
                val registry = parseRegistryPayload(payload, keyId, policy)
                // A valid signature from the trusted key still fails if it covers a different
                // registry id.
                if (registry.registryId != trustAnchor.registryId) {
                    throw RegistryRejected(PrivacyCapabilityGateReason.SIGNER_NOT_TRUSTED)
                }
                validateRegistryTime(registry, nowEpochMs, policy)
                // The digest is taken from the exact signed bytes before the finally block zeroes
                // them.
                val sha256 = sha256Hex(payloadBytes)
                val updatedRollback = validateRollbackAndCreateCheckpoint(
                    candidate = registry,
                    payloadSha256 = sha256,
                    currentState = rollbackState,
                    trustAnchor = trustAnchor,
                )
                PrivacyRegistryLoadResult.Accepted(
                    registry = registry.toVerifiedRegistry(sha256),
                    checkpointToPersist = updatedRollback,
                    persistenceRequired = updatedRollback != rollbackState,
                )
            } finally {
                // Zeroing runs on success and on rejection; the parsed registry and digest were
                // already taken from these buffers.
                payloadBytes.fill(0)
                signatureBytes.fill(0)
            }
        } catch (rejection: RegistryRejected) {
            rejected(rejection.reason)
        } catch (_: JSONException) {
            // Parser and argument errors inside the try all become REGISTRY_MALFORMED instead of
            // escaping to the caller.
            rejected(PrivacyCapabilityGateReason.REGISTRY_MALFORMED)
        } catch (_: IllegalArgumentException) {
            rejected(PrivacyCapabilityGateReason.REGISTRY_MALFORMED)
        } catch (_: GeneralSecurityException) {
            rejected(PrivacyCapabilityGateReason.SIGNATURE_INVALID)
        }
    }

    fun deriveGate(
        loadResult: PrivacyRegistryLoadResult,
        committedCheckpoint: PrivacyRegistryRollbackState?,
        identity: PrivacyDeviceBuildIdentity,
        nowEpochMs: Long,
    ): PrivacyCapabilityGateDecision {
        if (loadResult is PrivacyRegistryLoadResult.Rejected) {
            return blocked(loadResult.reason)
        }
        // Only Accepted remains once Rejected has returned.
        loadResult as PrivacyRegistryLoadResult.Accepted
        val registry = loadResult.registry
        // If saving the checkpoint failed and the caller passes the older one, the gate stays
        // blocked; null equals null when neither exists.
        if (committedCheckpoint != loadResult.checkpointToPersist) {
            return blocked(PrivacyCapabilityGateReason.CHECKPOINT_COMMIT_REQUIRED)
        }
        if (nowEpochMs < 0L) return blocked(PrivacyCapabilityGateReason.CLOCK_INVALID)
        // Example: issuedAt 10000 and skew 2000 block a clock of 7999 and allow 8000.
        if (nowEpochMs < registry.issuedAtEpochMs - policy.maximumFutureClockSkewMs) {
            return blocked(PrivacyCapabilityGateReason.REGISTRY_NOT_YET_VALID)
        }
        // Expiry is exclusive and asks for reverification rather than a hard block.
        if (nowEpochMs >= registry.expiresAtEpochMs) {
            return reverification(PrivacyCapabilityGateReason.REGISTRY_EXPIRED)
        }
        if (registry.status != PrivacyRegistryVerificationStatus.VERIFIED) {
            return blocked(PrivacyCapabilityGateReason.REGISTRY_UNVERIFIED)
        }
        if (registry.records.isEmpty()) {
            return blocked(PrivacyCapabilityGateReason.NO_MATCHING_RECORD)
        }

        // Each stage filters the previous stage's survivors, so the reason names the first
        // attribute that failed to match.
        val sameManufacturerModel = registry.records.filter {
            it.deviceManufacturer == identity.deviceManufacturer &&
                it.deviceModel == identity.deviceModel
        }
        if (sameManufacturerModel.isEmpty()) {
            return reverification(PrivacyCapabilityGateReason.WRONG_DEVICE)
        }
        val trustedModuleFirmware = identity.moduleFirmware
        val moduleFirmwareMatches = sameManufacturerModel.filter {
            it.moduleFirmware == trustedModuleFirmware
        }
        // A null identity value fails even if a record also holds null, because the null check is
        // part of the condition.
        if (trustedModuleFirmware == null || moduleFirmwareMatches.isEmpty()) {
            return reverification(PrivacyCapabilityGateReason.WRONG_MODULE_FIRMWARE)
        }
        val trustedProtocolVersion = identity.protocolVersion
        val protocolMatches = moduleFirmwareMatches.filter {
            it.protocolVersion == trustedProtocolVersion
        }
        if (trustedProtocolVersion == null || protocolMatches.isEmpty()) {
            return reverification(PrivacyCapabilityGateReason.WRONG_PROTOCOL_VERSION)
        }
        val trustedDigest = identity.linkdRadioLayerSha256
        val buildMatches = protocolMatches.filter {
            // The record's appVersion is compared with the identity's linkdVersion.
            it.appVersion == identity.linkdVersion &&
                it.linkdRadioLayerSha256 == trustedDigest
        }
        if (trustedDigest == null || buildMatches.isEmpty()) {
            return reverification(PrivacyCapabilityGateReason.WRONG_LINKD_BUILD)
        }
        // single() needs exactly one survivor; the empty case returned above, and duplicate
        // matches make it throw.
        val record = buildMatches.single()
        // An invalidation listed for the matched record id overrides everything else in the
        // record.
        if (registry.invalidations.any { it.recordId == record.recordId }) {
            return reverification(PrivacyCapabilityGateReason.RECORD_INVALIDATED, record.recordId)
        }
        if (nowEpochMs >= record.validUntilEpochMs) {
            return reverification(PrivacyCapabilityGateReason.RECORD_EXPIRED, record.recordId)
        }
        // These last checks describe the record itself, so they block instead of asking for
        // reverification.
        if (record.status != PrivacyRecordVerificationStatus.VERIFIED_MOTOTRBO) {
            return blocked(PrivacyCapabilityGateReason.RECORD_UNVERIFIED, record.recordId)
        }
        if (!record.passesFullMatrix) {
            return blocked(PrivacyCapabilityGateReason.MATRIX_INCOMPLETE, record.recordId)
        }
        if (record.privacyAlgorithm != "ARC4_40") {
            return blocked(PrivacyCapabilityGateReason.ALGORITHM_UNVERIFIED, record.recordId)
        }
        return PrivacyCapabilityGateDecision(
            status = PrivacyCapabilityGateStatus.VERIFIED_CAPABILITY_ONLY,
            reason = PrivacyCapabilityGateReason.CAPABILITY_VERIFIED,
            matchedRecordId = record.recordId,
            supportedKeyIds = record.keyIdMinimum..record.keyIdMaximum,
            verifiedMotorolaFirmware = record.motorolaModelFirmware,
            verifiedRepeaterFirmware = record.repeaterModelFirmware,
        )
    }

    private fun rejected(reason: PrivacyCapabilityGateReason) =
        PrivacyRegistryLoadResult.Rejected(reason)

    /**
     * Gives a BLOCKED decision with only a reason and an optional record id.
     */
    private fun blocked(
        reason: PrivacyCapabilityGateReason,
        recordId: String? = null,
    ) = PrivacyCapabilityGateDecision(
        status = PrivacyCapabilityGateStatus.BLOCKED,
        reason = reason,
        matchedRecordId = recordId,
    )

    /**
     * Gives a REQUIRES_REVERIFICATION decision, used where a fresh registry or a matching build
     * could change the outcome.
     */
    private fun reverification(
        reason: PrivacyCapabilityGateReason,
        recordId: String? = null,
    ) = PrivacyCapabilityGateDecision(
        status = PrivacyCapabilityGateStatus.REQUIRES_REVERIFICATION,
        reason = reason,
        matchedRecordId = recordId,
    )
}
