package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationEngine
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val backend: CellularBackendConfiguration?,
    private val adapters: CellularProductionAdapters?,
    private val clock: Clock,
    private val scope: CoroutineScope,
) : CommunicationEngine, AutoCloseable {

    private val pttMutex = Mutex()
    private val sessionJobs = mutableListOf<Job>()
    private var sessionGeneration = 0L
    private var identity: VerifiedCellularIdentity? = null
    private var activeLease: CellularFloorLease? = null
    private var pendingLease: CellularFloorLease? = null
    private var acceptingPtt = false
    private var floorLeaseExpiryJob: Job? = null

    private suspend fun refreshIdentityRevocationEvidence(
        generation: Long,
        expectedSessionGeneration: Long,
        expectedIdentityCertificateId: String?,
    ) {
        // Local copies let the null checks smart-cast the nullable properties.
        val backend = backend
        val adapters = adapters
        if (backend == null || adapters == null) {
            enterSafetyFault(
                "CELLULAR_CONFIGURATION_MISSING",
                generation = expectedSessionGeneration,
                certificateId = expectedIdentityCertificateId,
            )
            return
        }
        val fresh = adapters.provisioning.loadVerifiedIdentity(backend)
        val failure = fresh.exceptionOrNull()
        if (failure != null) {
            enterSafetyFault(
                "CELLULAR_IDENTITY_REVOCATION_REVALIDATION_FAILED",
                generation = expectedSessionGeneration,
                certificateId = expectedIdentityCertificateId,
            )
            return
        }
        val freshIdentity = fresh.getOrThrow()
        // A non-null result is a fault code, and it is passed on unchanged.
        validateIdentity(freshIdentity)?.let { code ->
            enterSafetyFault(
                code,
                generation = expectedSessionGeneration,
                certificateId = expectedIdentityCertificateId,
            )
            return
        }
        // The load above ran without pttMutex, so the session may have changed meanwhile. It is
        // rechecked here, and identity is replaced only if generation, acceptingPtt and the
        // certificate still match. With a maximum check age of 10 minutes, fresh evidence must be
        // under 5 minutes old.
        val invalidReason = pttMutex.withLock {
            val current = identity
            when {
                generation != sessionGeneration ||
                    !acceptingPtt ||
                    current == null ||
                    current.certificateId != expectedIdentityCertificateId ||
                    !current.sameStableIdentity(freshIdentity) ->
                    "CELLULAR_IDENTITY_REVOCATION_REVALIDATION_MISMATCH"
                // New evidence must be newer than the held one and still within half of the maximum check age.
                !freshIdentity.revocationCheckedAt.isAfter(current.revocationCheckedAt) ||
                    !freshIdentity.revocationCheckedAt
                        .plus(backend.maximumRevocationCheckAge.dividedBy(2))
                        .isAfter(Instant.now(clock)) ->
                    "CELLULAR_IDENTITY_REVOCATION_EVIDENCE_STALE"
                else -> {
                    identity = freshIdentity
                    null
                }
            }
        }
        if (invalidReason != null) {
            enterSafetyFault(
                invalidReason,
                generation = expectedSessionGeneration,
                certificateId = expectedIdentityCertificateId,
            )
            return
        }
        // The freshness timer is rescheduled only after the new identity has been stored under the
        // lock.
        scheduleIdentityFreshnessExpiry(
            generation,
            freshIdentity,
            backend.maximumRevocationCheckAge,
        )
    }

    /**
     * Every field except revocationCheckedAt must match. A refresh may therefore move only the
     * check time forward and never change rights, keys or expiry.
     */
    private fun VerifiedCellularIdentity.sameStableIdentity(
        other: VerifiedCellularIdentity,
    ): Boolean = radioId == other.radioId &&
        signedAlias == other.signedAlias &&
        certificateId == other.certificateId &&
        publicKeyFingerprintSha256 == other.publicKeyFingerprintSha256 &&
        allowedTalkgroupIds == other.allowedTalkgroupIds &&
        privateCallsAllowed == other.privateCallsAllowed &&
        expiresAt == other.expiresAt &&
        signatureVerifiedAt == other.signatureVerifiedAt &&
        verificationEvidenceId == other.verificationEvidenceId &&
        revoked == other.revoked

    private fun scheduleFloorLeaseExpiry(generation: Long, lease: CellularFloorLease) {
        // Only one floor-lease timer runs at a time, so a new lease's timer replaces the previous
        // one.
        floorLeaseExpiryJob?.cancel()
        val expiry = scope.launch {
            delay(untilExpiryMillis(lease.expiresAt))
            // Timeout faults only if the same session still holds this lease as active or pending.
            // A lease replaced, or a session restarted, during the delay passes quietly.
            val expired = pttMutex.withLock {
                generation == sessionGeneration &&
                    (activeLease?.leaseId == lease.leaseId || pendingLease?.leaseId == lease.leaseId)
            }
            if (expired) {
                enterSafetyFault(
                    "CELLULAR_FLOOR_LEASE_EXPIRED",
                    leases = listOf(lease),
                    generation = generation,
                    epoch = lease.sessionEpoch,
                    leaseId = lease.leaseId,
                )
            }
        }
        sessionJobs += expiry
        floorLeaseExpiryJob = expiry
    }

}
