/*
 * Grants and releases push-to-talk for each input source by pairing an ownership-fence lease with
 * a press on the coordinator, then reading the outcome from the coordinator's state flow. request
 * reuses or denies an existing lease, acquires a primary lease, records it for the source,
 * presses, and waits for TRANSMITTING, RELEASE_TO_ARM or FAULT within a timeout. On denials and
 * failures after the lease is recorded, the lease goes back to the fence only once local unkey is
 * confirmed, forcing a stop if needed. When unkey cannot be confirmed, the lease stays recorded
 * and a teardown failure is returned. Releases are serialized by a mutex and are not cancellable.
 */
package com.selsatia.dmr.ptt

import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.cj1.Cj1PttSession
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class Cj1PttCoordinatorSession internal constructor(
    private val coordinator: PttCoordinator,
    private val ownershipFence: TransportPttOwnershipFence,
    private val requestResultTimeoutMs: Long,
    private val releaseConfirmationTimeoutMs: Long,
) : Cj1PttSession {
    /**
     * Guards leasesBySource only; it is held for short map reads and writes and never across a
     * suspension.
     */
    private val leaseLock = Any()
    /**
     * At most one lease per input source; a source that already has an entry takes the re-check
     * path in request instead of acquiring again.
     */
    private val leasesBySource = mutableMapOf<PttInputSource, TransportPttLease>()
    /**
     * Serializes whole release sequences, which suspend, so two releases cannot interleave their
     * confirmation waits and lease removal.
     */
    private val releaseMutex = Mutex()

    /**
     * The injected path uses the 4000 ms defaults for both waits.
     */
    @Inject
    constructor(
        coordinator: PttCoordinator,
        ownershipFence: TransportPttOwnershipFence,
    ) : this(
        coordinator = coordinator,
        ownershipFence = ownershipFence,
        requestResultTimeoutMs = DEFAULT_PTT_REQUEST_RESULT_TIMEOUT_MS,
        releaseConfirmationTimeoutMs = DEFAULT_PTT_RELEASE_CONFIRM_TIMEOUT_MS,
    )

    /**
     * Creates its own fence instead of taking one through injection.
     */
    constructor(coordinator: PttCoordinator) : this(
        coordinator = coordinator,
        ownershipFence = TransportPttOwnershipFence(),
        requestResultTimeoutMs = DEFAULT_PTT_REQUEST_RESULT_TIMEOUT_MS,
        releaseConfirmationTimeoutMs = DEFAULT_PTT_RELEASE_CONFIRM_TIMEOUT_MS,
    )

    /**
     * withTimeoutOrNull returns null at once for a zero or negative timeout, which would make
     * every wait look like a timeout.
     */
    init {
        require(requestResultTimeoutMs > 0L && releaseConfirmationTimeoutMs > 0L) {
            "PTT_FENCE_CONFIRMATION_TIMEOUT_INVALID"
        }
    }

    override suspend fun request(source: PttInputSource): Result<PttGrant> {
        // An existing lease is Granted only while the fence still treats it as current and the
        // coordinator confirms a transmit lease; otherwise the request is denied as already held.
        val existingLease = synchronized(leaseLock) { leasesBySource[source] }
        if (existingLease != null) {
            return Result.success(
                if (
                    ownershipFence.isCurrent(existingLease) &&
                    coordinator.hasConfirmedTransmitLease()
                ) {
                    PttGrant.Granted
                } else {
                    PttGrant.Denied(
                        reason = PttDenyReason.SAFETY_BLOCKED,
                        code = "PTT_FENCE_SOURCE_ALREADY_HELD",
                    )
                },
            )
        }
        // Acquisition happens outside leaseLock, so a concurrent request for the same source can
        // take the map slot first; the claim below checks for that.
        val acquired = ownershipFence.acquirePrimary()
        val lease = when (acquired) {
            is TransportPttAcquireResult.Granted -> acquired.lease
            is TransportPttAcquireResult.Denied -> return Result.success(
                PttGrant.Denied(
                    reason = PttDenyReason.SAFETY_BLOCKED,
                    code = acquired.diagnosticCode,
                ),
            )
        }
        val claimedSource = synchronized(leaseLock) {
            if (source in leasesBySource) {
                false
            } else {
                leasesBySource[source] = lease
                true
            }
        }
        // The losing request hands its freshly acquired lease straight back, so the fence is not
        // left holding a lease that no source has recorded.
        if (!claimedSource) {
            ownershipFence.release(lease)
            return Result.success(
                PttGrant.Denied(
                    reason = PttDenyReason.SAFETY_BLOCKED,
                    code = "PTT_FENCE_SOURCE_ALREADY_HELD",
                ),
            )
        }
        try {
            val coordinatorSource = source.toCoordinatorSource()
            // When the coordinator is neither starting nor transmitting and reports a gate
            // message, the press is skipped. The lease is freed only after unkey is confirmed;
            // otherwise it stays recorded and a teardown failure is returned.
            if (
                coordinator.state.value.phase !in setOf(
                    PttPhase.STARTING,
                    PttPhase.TRANSMITTING,
                ) &&
                coordinator.currentGateMessage() != null
            ) {
                return if (
                    releaseLeaseAfterConfirmedUnkey(
                        source = source,
                        lease = lease,
                        forceReason = "CJ-1 gate rejected PTT while local unkey was unconfirmed.",
                    )
                ) {
                    Result.success(
                        PttGrant.Denied(
                            reason = PttDenyReason.SAFETY_BLOCKED,
                            code = "PTT_COORDINATOR_GATE_BLOCKED",
                        ),
                    )
                } else {
                    Result.failure(IllegalStateException("PTT_FENCE_CJ1_RF_TEARDOWN_UNCONFIRMED"))
                }
            }
            coordinator.press(coordinatorSource)
            // Null means none of TRANSMITTING, RELEASE_TO_ARM or FAULT appeared within
            // requestResultTimeoutMs (4000 ms by default); other phases are passed over while
            // waiting.
            val phase = withTimeoutOrNull(requestResultTimeoutMs) {
                coordinator.state
                    .dropWhile { it.phase == PttPhase.ARMED }
                    .first { it.phase in setOf(PttPhase.TRANSMITTING, PttPhase.RELEASE_TO_ARM, PttPhase.FAULT) }
                    .phase
            }
            when (phase) {
                // TRANSMITTING without a confirmed transmit lease is treated as ended. The stop is
                // reported, unkey is awaited and forced if that wait times out, and only then is
                // the lease freed and the request denied.
                PttPhase.TRANSMITTING -> {
                    if (coordinator.hasConfirmedTransmitLease()) {
                        return Result.success(PttGrant.Granted)
                    }
                    coordinator.reportStoppedTransmit()
                    if (!awaitConfirmedLocalUnkey()) {
                        val safetyCompleted = forceAndConfirmLocalUnkey(
                            "CJ-1 transmit lease ended.",
                        )
                        if (!safetyCompleted) {
                            return Result.failure(IllegalStateException("PTT_FENCE_CJ1_RF_TEARDOWN_UNCONFIRMED"))
                        }
                    }
                    releaseLease(source, lease)
                    return Result.success(
                        PttGrant.Denied(
                            reason = PttDenyReason.SAFETY_BLOCKED,
                            code = "PTT_COORDINATOR_LEASE_ENDED",
                        ),
                    )
                }
                PttPhase.RELEASE_TO_ARM -> {
                    if (
                        !releaseLeaseAfterConfirmedUnkey(
                            source = source,
                            lease = lease,
                            forceReason = "CJ-1 rejected PTT but local unkey was unconfirmed.",
                        )
                    ) {
                        return Result.failure(IllegalStateException("PTT_FENCE_CJ1_RF_TEARDOWN_UNCONFIRMED"))
                    }
                    return Result.success(
                        PttGrant.Denied(
                            reason = PttDenyReason.SAFETY_BLOCKED,
                            code = "PTT_COORDINATOR_REJECTED",
                        ),
                    )
                }
                PttPhase.FAULT -> {
                    if (
                        !releaseLeaseAfterConfirmedUnkey(
                            source = source,
                            lease = lease,
                            forceReason = "CJ-1 fault required a confirmed local unkey.",
                        )
                    ) {
                        return Result.failure(IllegalStateException("PTT_FENCE_CJ1_RF_TEARDOWN_UNCONFIRMED"))
                    }
                    return Result.failure(
                        IllegalStateException("PTT_COORDINATOR_FAULT"),
                    )
                }
                else -> {
                    val safetyCompleted = forceAndConfirmLocalUnkey(
                        "PTT request result timed out.",
                    )
                    if (!safetyCompleted) {
                        return Result.failure(IllegalStateException("PTT_FENCE_CJ1_RF_TEARDOWN_UNCONFIRMED"))
                    }
                    releaseLease(source, lease)
                    return Result.failure(
                        IllegalStateException("PTT_COORDINATOR_TIMEOUT"),
                    )
                }
            }
        } catch (exception: CancellationException) {
            withContext(NonCancellable) { release(source) }
            throw exception
        }
    }

    override suspend fun release(source: PttInputSource): Result<Unit> =
        withContext(NonCancellable) {
            // Releases run one at a time and cannot be cancelled.
            releaseMutex.withLock {
                releaseSerialized(source)
            }
        }

    /**
     * coordinator.release is sent before the lease check, so a source with no recorded lease is
     * still released on the coordinator and reports success.
     */
    private suspend fun releaseSerialized(source: PttInputSource): Result<Unit> {
        val lease = synchronized(leaseLock) { leasesBySource[source] }
        coordinator.release(source.toCoordinatorSource())
        if (lease == null) {
            return Result.success(Unit)
        }
        // While another local source holds a lease, unkey is not awaited and only this source's
        // lease is returned.
        val hasAnotherLocalSource = synchronized(leaseLock) {
            leasesBySource.keys.any { it != source }
        }
        if (hasAnotherLocalSource) {
            releaseLease(source, lease)
            return Result.success(Unit)
        }
        // Waits for a non-live phase together with confirmed local unkey. On timeout, the forced
        // stop gets its own window of the same length, so with the defaults a release can take up
        // to 4000 + 4000 = 8000 ms.
        val released = withTimeoutOrNull(releaseConfirmationTimeoutMs) {
            coordinator.state.first {
                it.phase !in LIVE_RF_PTT_PHASES &&
                    coordinator.hasConfirmedLocalUnkey()
            }
            true
        } == true
        val safetyCompleted = released || forceAndConfirmLocalUnkey(
            "CJ-1 PTT release confirmation timed out.",
        )
        // The lease stays in the map, so a later request for this source hits the held-lease check
        // instead of acquiring a second lease.
        if (!safetyCompleted) {
            return Result.failure(IllegalStateException("PTT_FENCE_CJ1_RF_TEARDOWN_UNCONFIRMED"))
        }
        releaseLease(source, lease)
        return Result.success(Unit)
    }

    /**
     * Frees the lease only while the map still holds this exact lease for the source. A lease
     * already replaced or removed is left alone, so a late caller cannot free another request's
     * lease.
     */
    private fun releaseLease(
        source: PttInputSource,
        expected: TransportPttLease,
    ) {
        val shouldRelease = synchronized(leaseLock) {
            if (leasesBySource[source] != expected) return
            leasesBySource.remove(source)
            true
        }
        if (shouldRelease) ownershipFence.release(expected)
    }

    /**
     * Skips the forced stop when the coordinator already confirms local unkey; the lease is freed
     * only when the result is true.
     */
    private suspend fun releaseLeaseAfterConfirmedUnkey(
        source: PttInputSource,
        lease: TransportPttLease,
        forceReason: String,
    ): Boolean {
        val safetyCompleted = if (coordinator.hasConfirmedLocalUnkey()) {
            true
        } else {
            forceAndConfirmLocalUnkey(forceReason)
        }
        if (safetyCompleted) releaseLease(source, lease)
        return safetyCompleted
    }

    /**
     * forceStop runs inside the timeout, so the stop and the wait share one window. The final
     * re-read of hasConfirmedLocalUnkey decides the result, and a timeout gives false.
     */
    private suspend fun forceAndConfirmLocalUnkey(reason: String): Boolean =
        withTimeoutOrNull(releaseConfirmationTimeoutMs) {
            coordinator.forceStop(reason)
            coordinator.state.first {
                it.phase !in LIVE_RF_PTT_PHASES &&
                    coordinator.hasConfirmedLocalUnkey()
            }
            coordinator.hasConfirmedLocalUnkey()
        } == true

    /**
     * Same wait as forceAndConfirmLocalUnkey, but no stop is issued.
     */
    private suspend fun awaitConfirmedLocalUnkey(): Boolean =
        withTimeoutOrNull(releaseConfirmationTimeoutMs) {
            coordinator.state.first {
                it.phase !in LIVE_RF_PTT_PHASES &&
                    coordinator.hasConfirmedLocalUnkey()
            }
            coordinator.hasConfirmedLocalUnkey()
        } == true

    private companion object {
        const val DEFAULT_PTT_REQUEST_RESULT_TIMEOUT_MS = 4_000L
        const val DEFAULT_PTT_RELEASE_CONFIRM_TIMEOUT_MS = 4_000L
        /**
         * Phases treated as live; every unkey wait needs a phase outside this set plus a confirmed
         * local unkey.
         */
        val LIVE_RF_PTT_PHASES = setOf(
            PttPhase.STARTING,
            PttPhase.TRANSMITTING,
            PttPhase.STOPPING,
        )
    }
}

/**
 * Maps the public [PttInputSource] values to the coordinator's [PttSource] enum.
 */
internal fun PttInputSource.toCoordinatorSource(): PttSource =
    when (this) {
        PttInputSource.TOUCH -> PttSource.TOUCH
        PttInputSource.PHYSICAL -> PttSource.PHYSICAL
        PttInputSource.BLUETOOTH -> PttSource.BLUETOOTH
    }
