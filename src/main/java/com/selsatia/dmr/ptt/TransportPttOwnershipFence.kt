/*
 * Decides which transmit owner may key push-to-talk, either the primary RF owner or one add-on
 * owner, and gives out leases stamped with owner, generation and lease id. Acquire calls take a
 * suspending mutex one at a time, and every read or write of phase, owner, generation and leases
 * happens under a monitor lock. Each change is published as a StateFlow snapshot. The primary can
 * take over from an add-on: it enters a preempting phase, calls that add-on's revoker outside the
 * lock with a timeout, and then either takes ownership or falls into SAFETY_FAULT, which no method
 * here leaves.
 */
package com.selsatia.dmr.ptt

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class TransportPttOwnershipFence(
    private val addOnPreemptionTimeoutMs: Long,
) {
    /**
     * The injected constructor uses a 1500 ms preemption timeout.
     */
    @Inject constructor() : this(DEFAULT_ADD_ON_PREEMPTION_TIMEOUT_MS)

    init {
        require(addOnPreemptionTimeoutMs > 0L) { "PTT_FENCE_PREEMPTION_TIMEOUT_INVALID" }
    }

    /**
     * Held across the whole preemption, including the suspending revoker wait, so only one
     * acquisition runs at a time.
     */
    private val operationMutex = Mutex()
    /**
     * Guards every mutable field below. release and isCurrent take only this lock, so they never
     * suspend and can run while a preemption is waiting.
     */
    private val stateLock = Any()
    private val generationSequence = AtomicLong(0L)
    private val leaseSequence = AtomicLong(0L)
    /**
     * Holds at most one revoker per add-on owner; the primary owner is rejected.
     */
    private val revokers = mutableMapOf<TransportPttOwner, TransportPttAddOnRevoker>()
    /**
     * Lease ids granted to the current owner in the current generation. Ownership returns to IDLE
     * only when the last id is released.
     */
    private val activeLeaseIds = LinkedHashSet<Long>()

    private var phase = TransportPttFencePhase.IDLE
    private var owner: TransportPttOwner? = null
    /**
     * Set to a fresh value on every new owner and every fault, so a lease from an earlier grant
     * fails even if owner and id match.
     */
    private var generation = 0L
    private var diagnosticCode: String? = null

    private val mutableState = MutableStateFlow(TransportPttFenceSnapshot())
    internal val state: StateFlow<TransportPttFenceSnapshot> = mutableState.asStateFlow()

    internal fun registerAddOnRevoker(
        owner: TransportPttOwner,
        revoker: TransportPttAddOnRevoker,
    ) {
        require(owner.isAddOn) { "PTT_FENCE_PRIMARY_REVOKER_FORBIDDEN" }
        synchronized(stateLock) {
            // On a duplicate, putIfAbsent returns the existing revoker, so the check throws and
            // the first registration stays.
            check(revokers.putIfAbsent(owner, revoker) == null) {
                "PTT_FENCE_REVOKER_ALREADY_REGISTERED"
            }
        }
    }

    internal suspend fun acquireAddOn(requestedOwner: TransportPttOwner): TransportPttAcquireResult {
        require(requestedOwner.isAddOn) { "PTT_FENCE_ADD_ON_OWNER_REQUIRED" }
        return operationMutex.withLock {
            synchronized(stateLock) {
                when (phase) {
                    TransportPttFencePhase.IDLE -> grantNewOwnerLocked(requestedOwner)
                    TransportPttFencePhase.OWNED -> {
                        // The same add-on acquiring again gets another lease in the same
                        // generation, without a new grant.
                        if (owner == requestedOwner) {
                            grantAdditionalLeaseLocked(requestedOwner)
                        } else {
                            val code = if (owner == TransportPttOwner.CJ1_RF_PRIMARY) {
                                "PTT_FENCE_CJ1_RF_PRIMARY_ACTIVE"
                            } else {
                                "PTT_FENCE_ADD_ON_ALREADY_ACTIVE"
                            }
                            TransportPttAcquireResult.Denied(code)
                        }
                    }
                    TransportPttFencePhase.PREEMPTING_ADD_ON ->
                        TransportPttAcquireResult.Denied("PTT_FENCE_RF_PREEMPTION_ACTIVE")
                    TransportPttFencePhase.SAFETY_FAULT ->
                        TransportPttAcquireResult.Denied(diagnosticCode ?: "PTT_FENCE_SAFETY_FAULT")
                }
            }
        }
    }

    internal suspend fun acquirePrimary(): TransportPttAcquireResult = operationMutex.withLock {
        // The ticket records the add-on owner and generation under the lock. The lock is then
        // released so the revoker can run without blocking release or isCurrent.
        val ticket: TransportPttPreemptionTicket = synchronized(stateLock) {
            when (phase) {
                TransportPttFencePhase.IDLE ->
                    return@withLock grantNewOwnerLocked(TransportPttOwner.CJ1_RF_PRIMARY)
                TransportPttFencePhase.OWNED -> {
                    if (owner == TransportPttOwner.CJ1_RF_PRIMARY) {
                        return@withLock grantAdditionalLeaseLocked(TransportPttOwner.CJ1_RF_PRIMARY)
                    }
                    val addOnOwner = checkNotNull(owner)
                    check(addOnOwner.isAddOn) { "PTT_FENCE_OWNER_INVALID" }
                    // Add-on leases already out stop passing isCurrent and release, because both
                    // require OWNED.
                    phase = TransportPttFencePhase.PREEMPTING_ADD_ON
                    diagnosticCode = "PTT_FENCE_RF_PREEMPTING_ADD_ON"
                    publishLocked()
                    TransportPttPreemptionTicket(addOnOwner, generation)
                }
                TransportPttFencePhase.PREEMPTING_ADD_ON ->
                    return@withLock TransportPttAcquireResult.Denied(
                        "PTT_FENCE_RF_PREEMPTION_ACTIVE",
                    )
                TransportPttFencePhase.SAFETY_FAULT ->
                    return@withLock TransportPttAcquireResult.Denied(
                        diagnosticCode ?: "PTT_FENCE_SAFETY_FAULT",
                    )
            }
        }

        // Once the fence has moved to a terminal state, a failure must not fault it again.
        var terminalStateEntered = false
        try {
            val revoker = synchronized(stateLock) { revokers[ticket.owner] }
            if (revoker == null) {
                terminalStateEntered = true
                return@withLock enterSafetyFault(ticket, "PTT_FENCE_ADD_ON_REVOKER_UNAVAILABLE")
            }

            // A timeout gives null and any non-cancellation error gives false, so both count as
            // unconfirmed. A cancellation is rethrown so withTimeoutOrNull and callers still see
            // it.
            val confirmed = withTimeoutOrNull(addOnPreemptionTimeoutMs) {
                try {
                    revoker.revokeForPrimary(ticket)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    false
                }
            } == true
            // Every path from here enters a terminal state itself, so the outer catch must not
            // overwrite that with a cancellation code.
            terminalStateEntered = true
            if (!confirmed) {
                return@withLock enterSafetyFault(ticket, "PTT_FENCE_ADD_ON_TEARDOWN_UNCONFIRMED")
            }

            synchronized(stateLock) {
                if (!matchesPreemptionLocked(ticket)) {
                    enterSafetyFaultLocked("PTT_FENCE_PREEMPTION_STATE_CHANGED")
                } else {
                    // Drops the add-on's leases so grantNewOwnerLocked's empty-set check passes;
                    // the new generation also invalidates them.
                    activeLeaseIds.clear()
                    grantNewOwnerLocked(TransportPttOwner.CJ1_RF_PRIMARY)
                }
            }
        } catch (error: Throwable) {
            // Covers caller cancellation or an unexpected error before a terminal state, which
            // would otherwise leave the fence stuck in PREEMPTING_ADD_ON. The fault is applied
            // only if the ticket still matches, and the error is rethrown.
            if (!terminalStateEntered) {
                synchronized(stateLock) {
                    if (matchesPreemptionLocked(ticket)) {
                        enterSafetyFaultLocked("PTT_FENCE_PREEMPTION_CANCELLED")
                    }
                }
            }
            throw error
        }
    }

    /**
     * Returns false for a stale, foreign or already released lease; remove fails on a second
     * release of the same id. Example: with leases 1 and 2, releasing 1 leaves OWNED with a count
     * of 1, and releasing 2 returns to IDLE with the generation unchanged.
     */
    internal fun release(lease: TransportPttLease): Boolean = synchronized(stateLock) {
        if (phase != TransportPttFencePhase.OWNED ||
            owner != lease.owner ||
            generation != lease.generation ||
            !activeLeaseIds.remove(lease.leaseId)
        ) {
            return false
        }
        if (activeLeaseIds.isEmpty()) {
            phase = TransportPttFencePhase.IDLE
            owner = null
            diagnosticCode = null
        }
        publishLocked()
        true
    }

    /**
     * Runs the same checks as release but leaves the lease in place.
     */
    internal fun isCurrent(lease: TransportPttLease): Boolean = synchronized(stateLock) {
        phase == TransportPttFencePhase.OWNED &&
                owner == lease.owner &&
                generation == lease.generation &&
                activeLeaseIds.contains(lease.leaseId)
    }

    private fun enterSafetyFault(
        ticket: TransportPttPreemptionTicket,
        code: String,
    ): TransportPttAcquireResult.Denied = synchronized(stateLock) {
        // If the preemption no longer matches the ticket, the given code is replaced so the
        // snapshot reports that the state changed.
        if (matchesPreemptionLocked(ticket)) {
            enterSafetyFaultLocked(code)
        } else {
            enterSafetyFaultLocked("PTT_FENCE_PREEMPTION_STATE_CHANGED")
        }
    }

    private fun enterSafetyFaultLocked(code: String): TransportPttAcquireResult.Denied {
        // Clears the leases and advances the generation, so no outstanding lease or preemption
        // ticket matches afterwards.
        activeLeaseIds.clear()
        generation = generationSequence.nextNonZero()
        owner = null
        phase = TransportPttFencePhase.SAFETY_FAULT
        diagnosticCode = code
        publishLocked()
        return TransportPttAcquireResult.Denied(code)
    }

    private fun matchesPreemptionLocked(ticket: TransportPttPreemptionTicket): Boolean =
        phase == TransportPttFencePhase.PREEMPTING_ADD_ON &&
                owner == ticket.owner &&
                generation == ticket.generation

    private fun grantNewOwnerLocked(requestedOwner: TransportPttOwner): TransportPttAcquireResult.Granted {
        // A new owner may only be granted with no live leases; callers clear them or start from
        // IDLE.
        check(activeLeaseIds.isEmpty()) { "PTT_FENCE_LEASE_STATE_INVALID" }
        generation = generationSequence.nextNonZero()
        owner = requestedOwner
        phase = TransportPttFencePhase.OWNED
        diagnosticCode = null
        return grantAdditionalLeaseLocked(requestedOwner)
    }

    private fun grantAdditionalLeaseLocked(requestedOwner: TransportPttOwner): TransportPttAcquireResult.Granted {
        check(phase == TransportPttFencePhase.OWNED && owner == requestedOwner) {
            "PTT_FENCE_OWNER_STATE_INVALID"
        }
        // Lease ids come from one sequence shared by all owners and generations.
        val leaseId = leaseSequence.nextNonZero()
        check(activeLeaseIds.add(leaseId)) { "PTT_FENCE_LEASE_ID_COLLISION" }
        publishLocked()
        return TransportPttAcquireResult.Granted(
            TransportPttLease(requestedOwner, generation, leaseId),
        )
    }

    /**
     * Called only under stateLock, so snapshots appear in the same order as the state changes.
     */
    private fun publishLocked() {
        mutableState.value = TransportPttFenceSnapshot(
            phase = phase,
            owner = owner,
            leaseCount = activeLeaseIds.size,
            diagnosticCode = diagnosticCode,
        )
    }

    private companion object {
        const val DEFAULT_ADD_ON_PREEMPTION_TIMEOUT_MS = 1_500L
    }
}

/**
 * Every owner other than CJ1_RF_PRIMARY counts as an add-on.
 */
private val TransportPttOwner.isAddOn: Boolean
    get() = this != TransportPttOwner.CJ1_RF_PRIMARY

/**
 * Starting from 0, the first value is 1. After Long.MAX_VALUE it wraps to 1, so the result is
 * never 0 or negative, and a granted generation never equals the initial 0.
 */
private fun AtomicLong.nextNonZero(): Long = updateAndGet { value ->
    if (value == Long.MAX_VALUE) 1L else value + 1L
}
