/*
 * Keeps a bounded, mutex-guarded map of floor lease contexts keyed by public lease id, and checks
 * whether a live transmit authorization or a received media header matches a stored lease exactly.
 * Every public method takes the same lock, and all except remove and clear first purge entries
 * whose validUntil is not after the caller-supplied now, so expiry depends on the times callers
 * pass in. put checks that the public lease, backend lease and validity window agree before
 * storing. markServerEnded leaves the entry stored but makes both exact checks reject it until
 * removal or expiry.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularLiveTransmitAuthorization
import com.selsatia.dmr.engine.cellular.CellularMediaCallContextV1
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Bounded association authority for exact floor identity, route, and validity only.
 */
class CellularFloorLeaseContextStoreV1(
    private val maximumEntries: Int = MAXIMUM_ENTRIES,
) {
    init {
        // A value of 0 or 300 fails here with IllegalArgumentException; the default of 128 lies
        // inside the range.
        require(maximumEntries in 1..256) { "CELLULAR_FLOOR_LEASE_STORE_SIZE_INVALID" }
    }

    private val mutex = Mutex()
    /**
     * Entries leave this map only by purge, remove or clear.
     */
    private val entries = linkedMapOf<String, Entry>()

    suspend fun put(context: CellularFloorLeaseContextV1, now: Instant) = mutex.withLock {
        // Purging before the capacity check lets expired entries free their slots for this insert.
        purgeExpiredLocked(now)
        // The window must end no later than both the backend lease expiry and the call deadline;
        // validUntil 10:00:05 with expiresAt 10:00:03 is rejected.
        require(now.isBefore(context.validUntil) &&
            context.validUntil <= context.backendLease.expiresAt &&
            context.validUntil <= context.backendLease.callDeadlineAt &&
            context.publicLease.leaseId == context.backendLease.leaseId &&
            context.publicLease.callId == context.backendLease.callId &&
            context.publicLease.sessionEpoch == context.sessionEpoch &&
            context.publicLease.expiresAt == context.backendLease.expiresAt
        ) { "CELLULAR_FLOOR_LEASE_CONTEXT_INVALID" }
        val existing = entries[context.publicLease.leaseId]
        // Putting an identical context again is accepted with no effect, while a different context
        // under the same id throws.
        require(existing == null || existing.context == context) {
            "CELLULAR_FLOOR_LEASE_CONTEXT_COLLISION"
        }
        if (existing == null) {
            // Capacity is checked only for new ids, so a repeated identical put succeeds even when
            // the map is full.
            require(entries.size < maximumEntries) { "CELLULAR_FLOOR_LEASE_STORE_CAPACITY" }
            entries[context.publicLease.leaseId] = Entry(context)
        }
    }

    suspend fun context(leaseId: String, now: Instant): CellularFloorLeaseContextV1? = mutex.withLock {
        purgeExpiredLocked(now)
        entries[leaseId]?.context
    }

    suspend fun markServerEnded(leaseId: String, now: Instant): Boolean = mutex.withLock {
        purgeExpiredLocked(now)
        // Returns true only if an unexpired entry existed; the flag is never cleared afterwards.
        entries[leaseId]?.also { it.serverEnded = true } != null
    }

    suspend fun serverEnded(leaseId: String, now: Instant): Boolean = mutex.withLock {
        purgeExpiredLocked(now)
        entries[leaseId]?.serverEnded == true
    }

    /**
     * No purge here, so this can return a context whose validity has already passed.
     */
    suspend fun remove(leaseId: String): CellularFloorLeaseContextV1? = mutex.withLock {
        entries.remove(leaseId)?.context
    }

    suspend fun clear() = mutex.withLock { entries.clear() }

    suspend fun hasEntries(now: Instant): Boolean = mutex.withLock {
        purgeExpiredLocked(now)
        entries.isNotEmpty()
    }

    /** Verifies the live frame's typed identity and the caller's active relay binding. */
    suspend fun exactTransmitContext(
        authorization: CellularLiveTransmitAuthorization,
        activeBinding: CellularAuthorizedRelayBindingV1?,
        now: Instant,
    ): CellularFloorLeaseContextV1? = mutex.withLock {
        purgeExpiredLocked(now)
        // The lookup uses the lease id carried by the authorization, and the full lease must then
        // equal the stored public lease.
        val entry = entries[authorization.lease.leaseId] ?: return@withLock null
        val context = entry.context
        if (!entry.serverEnded &&
            authorization.permit.active.value &&
            authorization.lease == context.publicLease &&
            authorization.route == context.route &&
            authorization.sourceRadioId == context.backendLease.sourceRadioId &&
            authorization.floorSessionId == context.floorSessionId &&
            authorization.sessionEpoch == context.sessionEpoch &&
            activeBinding == context.relayBinding &&
            now.isBefore(context.validUntil)
        ) {
            context
        } else {
            null
        }
    }

    /**
     * Looks up the floor lease named by the media header and verifies every typed field against
     * the stored backend lease and the active relay binding.
     */
    suspend fun exactReceiveContext(
        mediaContext: CellularMediaCallContextV1,
        senderAuthenticationContextId: String,
        activeBinding: CellularAuthorizedRelayBindingV1?,
        now: Instant,
    ): CellularFloorLeaseContextV1? = mutex.withLock {
        purgeExpiredLocked(now)
        val entry = entries[mediaContext.floorLeaseId] ?: return@withLock null
        val context = entry.context
        val lease = context.backendLease
        // The sender's authentication context must match both the backend lease and the header's
        // source session, and routeEpoch must be positive.
        if (!entry.serverEnded && now.isBefore(context.validUntil) &&
            activeBinding == context.relayBinding &&
            senderAuthenticationContextId == lease.authenticationContextId &&
            mediaContext.sourceSessionId == senderAuthenticationContextId &&
            mediaContext.networkId == lease.networkId &&
            mediaContext.callId == lease.callId &&
            mediaContext.floorLeaseId == lease.leaseId &&
            mediaContext.floorTerm == lease.term &&
            mediaContext.sourceRadioId == lease.sourceRadioId &&
            mediaContext.routeEpoch > 0L &&
            mediaAddressMatchesFloor(mediaContext.address, lease)
            ) {
            context
        } else {
            null
        }
    }

    private fun purgeExpiredLocked(now: Instant) {
        // isBefore is strict, so an entry whose validUntil equals now is dropped.
        entries.entries.removeIf { (_, entry) -> !now.isBefore(entry.context.validUntil) }
    }

    /**
     * serverEnded is mutable and is set to true only by markServerEnded.
     */
    private class Entry(val context: CellularFloorLeaseContextV1, var serverEnded: Boolean = false)

    private companion object {
        // Default bound on the number of stored lease contexts.
        const val MAXIMUM_ENTRIES = 128
    }
}
