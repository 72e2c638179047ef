/*
 * Gates local data writes against destructive deletion and against an exclusive CPS programming
 * phase, using an OPEN/SEALED/DELETED/INITIALIZING state that mirrors a persisted deletion
 * journal. Ordinary writers take a MutationPermit and are counted in activeMutations. A CPS lease
 * is granted only when that count is zero. beginDeletion writes SEALED to the journal before
 * closing admission, and the returned DeletionLease records progress so that its close picks the
 * final state. After a verified deletion, initializeAfterVerifiedDeletion runs one initializer and
 * reopens. All shared fields are read and written under one lock.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.cps.CpsDurableRecoveryFence
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

@Singleton
class LocalDataMutationBarrier(
    private val journal: LocalDataDeletionJournal,
    private val cpsRecoveryPending: () -> Boolean,
) {
    /**
     * Binds the fence's isPending as the predicate, which is then called under the lock on each
     * admission check.
     */
    @Inject
    constructor(
        journal: LocalDataDeletionJournal,
        cpsDurableRecoveryFence: CpsDurableRecoveryFence,
    ) : this(journal, cpsDurableRecoveryFence::isPending)

    /**
     * Uses an in-memory journal and a predicate that never reports CPS recovery as pending.
     */
    constructor() : this(InMemoryLocalDataDeletionJournal(), cpsRecoveryPending = { false })
    constructor(journal: LocalDataDeletionJournal) : this(journal, cpsRecoveryPending = { false })

    /**
     * Because release runs at most once, closing a permit twice cannot decrement the writer count
     * twice.
     */
    class MutationPermit internal constructor(
        private val release: () -> Unit,
    ) : Closeable {
        private val closed = AtomicBoolean(false)

        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            release()
        }
    }

    /**
     * receipt is the epoch current when the lease was granted, and mutateCps reads closed to
     * reject a lease after use.
     */
    class CpsMutationLease internal constructor(
        internal val receipt: Long,
        private val release: () -> Unit,
    ) : Closeable {
        private val closedState = AtomicBoolean(false)
        internal val closed: Boolean
            get() = closedState.get()

        override fun close() {
            if (!closedState.compareAndSet(false, true)) return
            release()
        }
    }

    /**
     * Progress flags only move from false to true, and close hands them to finish together with
     * the state captured when deletion began.
     */
    class DeletionLease internal constructor(
        private val initialState: LocalDataMutationBarrierState,
        private val markRecoveryRequired: () -> Unit,
        private val markDestructive: () -> Unit,
        private val markVerifiedDeleted: () -> Unit,
        private val finish: (
            LocalDataMutationBarrierState,
            Boolean,
            Boolean,
        ) -> Unit,
    ) : Closeable {
        private val closed = AtomicBoolean(false)
        private var recoveryRequired = false
        private var destructiveStarted = false
        private var verifiedDeleted = false

        /** Records that closing the lease must leave storage sealed. */
        fun recoveryRequired() {
            check(!closed.get())
            markRecoveryRequired()
            recoveryRequired = true
        }

        /** Records that destructive storage work has started, so closing must leave storage sealed. */
        fun destructiveStorageStarted() {
            check(!closed.get())
            markDestructive()
            recoveryRequired = true
            destructiveStarted = true
        }

        /** Persists the complete-deletion marker in the journal. */
        fun verifiedDeleted() {
            check(!closed.get())
            check(destructiveStarted)
            // The journal is marked before the flag is set. If that write throws, close still sees
            // recoveryRequired from destructiveStorageStarted, so storage ends SEALED rather than
            // DELETED.
            markVerifiedDeleted()
            verifiedDeleted = true
        }

        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            finish(initialState, recoveryRequired, verifiedDeleted)
        }
    }

    private val lock = Any()
    /**
     * Held in a StateFlow so awaitDrained can suspend until the count reaches zero; every write
     * happens under the lock.
     */
    private val activeMutations = MutableStateFlow(0)
    /**
     * A value of 0 means no CPS lease is held; any other value is the receipt of the live lease.
     */
    private var cpsProgrammingReceipt = 0L
    /**
     * Only ever incremented, so every lease gets a distinct receipt and the release of an old
     * lease cannot clear a newer one.
     */
    private var cpsEpoch = 0L
    /**
     * True from a successful beginDeletion until finishDeletion runs.
     */
    private var deletionActive = false
    /**
     * Declared last, so the journal constructor parameter is available when the initial state is
     * derived.
     */
    private var state = initialStateFromJournal()

    /** Admits one local mutation, or throws when admission is closed. */
    fun acquireMutation(): MutationPermit =
        synchronized(lock) {
            check(state == LocalDataMutationBarrierState.OPEN && !deletionActive) {
                "LOCAL_DATA_MUTATION_BLOCKED"
            }
            check(cpsProgrammingReceipt == 0L && !cpsRecoveryPending()) {
                "LOCAL_DATA_MUTATION_BLOCKED"
            }
            // addExact throws on overflow instead of wrapping the count to a negative value.
            activeMutations.value = Math.addExact(activeMutations.value, 1)
            MutationPermit(::releaseMutation)
        }

    /** Executes a mutation only for the lifetime of its admission permit. */
    suspend fun <T> mutate(block: suspend () -> T): T = acquireMutation().use { block() }

    /** Atomically rejects ordinary local writers and stale CPS mutations for one programming phase. */
    internal fun acquireCpsProgrammingOrNull(): CpsMutationLease? =
        synchronized(lock) {
            // Refuses while any ordinary permit is outstanding, so the CPS phase never overlaps an
            // admitted writer.
            if (
                state != LocalDataMutationBarrierState.OPEN ||
                deletionActive ||
                cpsProgrammingReceipt != 0L ||
                activeMutations.value != 0
            ) {
                return@synchronized null
            }
            // For example, the first lease gets receipt 1; after it is released, the next lease
            // gets receipt 2.
            val receipt = ++cpsEpoch
            cpsProgrammingReceipt = receipt
            CpsMutationLease(receipt) { releaseCpsProgramming(receipt) }
        }

    /**
     * Admits only the CPS authority represented by the exclusive programming lease. The generic
     * mutation API remains unavailable in CPS mode, so another repository cannot obtain a permit.
     */
    internal suspend fun <T> mutateCps(
        lease: CpsMutationLease,
        block: suspend () -> T,
    ): T {
        // The lease is validated only at entry. block runs without the lock, so several blocks may
        // run under the same lease.
        synchronized(lock) {
            check(!lease.closed && lease.receipt == cpsProgrammingReceipt) {
                "CPS_LOCAL_MUTATION_LEASE_INVALID"
            }
            check(state == LocalDataMutationBarrierState.OPEN && !deletionActive) {
                "CPS_LOCAL_MUTATION_LEASE_INVALID"
            }
        }
        return block()
    }

    /** Seals before destructive storage work becomes visible to concurrent writers. */
    fun beginDeletion(): DeletionLease =
        synchronized(lock) {
            // Deletion may start from OPEN, SEALED or DELETED, but not while another deletion, a
            // CPS lease, pending CPS recovery or initialization is in progress.
            check(!deletionActive) { "LOCAL_DATA_DELETION_BUSY" }
            check(cpsProgrammingReceipt == 0L) { "LOCAL_DATA_DELETION_BUSY" }
            check(!cpsRecoveryPending()) { "LOCAL_DATA_DELETION_BUSY" }
            check(state != LocalDataMutationBarrierState.INITIALIZING) { "LOCAL_DATA_DELETION_BUSY" }
            // Captured so that a lease closed without any progress marks restores it; starting
            // from OPEN, close then clears the journal.
            val initialState = state
            try {
                // The journal is written before any state changes, still under the lock.
                journal.write(LocalDataDeletionJournalPhase.SEALED)
            } catch (failure: Throwable) {
                // Closed admission is safer even when persistence cannot complete now.
                state = LocalDataMutationBarrierState.SEALED
                // No lease is returned here, so storage stays SEALED until a later beginDeletion
                // and its close move it on.
                deletionActive = false
                throw UncertainLocalDataDeletionSealException(failure)
            }
            state = LocalDataMutationBarrierState.SEALED
            deletionActive = true
            DeletionLease(
                initialState = initialState,
                markRecoveryRequired = ::markRecoveryRequired,
                markDestructive = ::markDestructive,
                markVerifiedDeleted = ::markVerifiedDeleted,
                finish = ::finishDeletion,
            )
        }

    /**
     * Takes no lock. Since a sealed barrier admits no new permits, calling this after
     * beginDeletion waits only for writers already admitted. withTimeout throws when the count has
     * not reached zero in time.
     */
    suspend fun awaitDrained(timeoutMs: Long) {
        withTimeout(timeoutMs) {
            activeMutations.first { it == 0 }
        }
    }

    fun snapshot(): LocalDataMutationBarrierState =
        synchronized(lock) {
            state
        }

    /**
     * Permits exactly one fresh-install initializer after complete deletion has been verified.
     * The closed state is published before the suspending initializer can suspend, so
     * post-deletion writers cannot gain admission during initialization.
     */
    suspend fun <T> initializeAfterVerifiedDeletion(block: suspend () -> T): T {
        synchronized(lock) {
            check(!deletionActive && cpsProgrammingReceipt == 0L && !cpsRecoveryPending()) {
                "LOCAL_DATA_INITIALIZATION_NOT_ALLOWED"
            }
            check(state == LocalDataMutationBarrierState.DELETED) {
                "LOCAL_DATA_INITIALIZATION_NOT_ALLOWED"
            }
            // If this write throws, state stays DELETED and the initializer never runs.
            journal.write(LocalDataDeletionJournalPhase.INITIALIZING)
            state = LocalDataMutationBarrierState.INITIALIZING
        }
        // Tells a failure of block apart from a failure of the finalization that follows it.
        var completed = false
        try {
            val result = block()
            completed = true
            // If clear throws here, the catch below sees completed as true and leaves the barrier
            // SEALED.
            synchronized(lock) {
                check(state == LocalDataMutationBarrierState.INITIALIZING)
                journal.clear()
                state = LocalDataMutationBarrierState.OPEN
            }
            return result
        } catch (failure: Throwable) {
            synchronized(lock) {
                if (state == LocalDataMutationBarrierState.INITIALIZING) {
                    state =
                        if (completed) {
                            LocalDataMutationBarrierState.SEALED
                        } else {
                            // A failed initializer tries to restore DELETED so that initialization
                            // can be attempted again; if the journal cannot record that, admission
                            // stays SEALED.
                            runCatching {
                                journal.write(LocalDataDeletionJournalPhase.DELETED)
                                LocalDataMutationBarrierState.DELETED
                            }.getOrDefault(LocalDataMutationBarrierState.SEALED)
                        }
                }
            }
            // The original failure, including cancellation, is rethrown after the state is
            // settled.
            throw failure
        }
    }

    private fun releaseMutation() {
        synchronized(lock) {
            val next = activeMutations.value - 1
            check(next >= 0) { "LOCAL_DATA_MUTATION_PERMIT_UNDERFLOW" }
            activeMutations.value = next
        }
    }

    private fun releaseCpsProgramming(receipt: Long) {
        synchronized(lock) {
            // A receipt from a stale lease matches nothing and leaves the live lease in place; the
            // positive check keeps receipt 0 from matching the idle value.
            if (receipt == cpsProgrammingReceipt && receipt > 0L) cpsProgrammingReceipt = 0L
        }
    }

    /**
     * Only verifies that the deletion is active and sealed; nothing is persisted.
     */
    private fun markRecoveryRequired() {
        synchronized(lock) {
            check(deletionActive && state == LocalDataMutationBarrierState.SEALED) {
                "LOCAL_DATA_DELETION_NOT_SEALED"
            }
        }
    }

    private fun markDestructive() {
        synchronized(lock) {
            check(deletionActive && state == LocalDataMutationBarrierState.SEALED) {
                "LOCAL_DATA_DELETION_NOT_SEALED"
            }
        }
    }

    private fun markVerifiedDeleted() {
        synchronized(lock) {
            check(deletionActive && state == LocalDataMutationBarrierState.SEALED) {
                "LOCAL_DATA_DELETION_NOT_SEALED"
            }
            // DELETED is persisted while state is still SEALED; the in-memory state becomes
            // DELETED only when the lease closes.
            journal.write(LocalDataDeletionJournalPhase.DELETED)
        }
    }

    private fun finishDeletion(
        initialState: LocalDataMutationBarrierState,
        recoveryRequired: Boolean,
        verifiedDeleted: Boolean,
    ) {
        synchronized(lock) {
            check(deletionActive) { "LOCAL_DATA_DELETION_LEASE_INVALID" }
            // Precedence is verified, then recovery, then the initial state. Destructive work
            // followed by verification gives DELETED, destructive work alone gives SEALED, and no
            // marks give the captured initial state.
            val target =
                when {
                    verifiedDeleted -> LocalDataMutationBarrierState.DELETED
                    recoveryRequired -> LocalDataMutationBarrierState.SEALED
                    else -> initialState
                }
            try {
                when (target) {
                    LocalDataMutationBarrierState.OPEN -> journal.clear()
                    LocalDataMutationBarrierState.SEALED -> journal.write(LocalDataDeletionJournalPhase.SEALED)
                    LocalDataMutationBarrierState.DELETED -> journal.write(LocalDataDeletionJournalPhase.DELETED)
                    // Unreachable through beginDeletion, which refuses to start from INITIALIZING.
                    LocalDataMutationBarrierState.INITIALIZING -> error("LOCAL_DATA_DELETION_TARGET_INVALID")
                }
                state = target
            } catch (failure: Throwable) {
                // A failed journal update keeps admission closed.
                state = LocalDataMutationBarrierState.SEALED
                throw failure
            } finally {
                // Runs on both paths, so a failed journal update still lets a later beginDeletion
                // start.
                deletionActive = false
            }
        }
    }

    /**
     * An INITIALIZING phase left by an interrupted initializer is read back as SEALED, so a
     * restart does not resume initialization. An unreadable journal also yields SEALED.
     */
    private fun initialStateFromJournal(): LocalDataMutationBarrierState =
        runCatching { journal.read() }
            .fold(
                onSuccess = { phase ->
                    when (phase) {
                        null -> LocalDataMutationBarrierState.OPEN
                        LocalDataDeletionJournalPhase.DELETED -> LocalDataMutationBarrierState.DELETED
                        LocalDataDeletionJournalPhase.SEALED,
                        LocalDataDeletionJournalPhase.INITIALIZING,
                        -> LocalDataMutationBarrierState.SEALED
                    }
                },
                onFailure = { LocalDataMutationBarrierState.SEALED },
            )
}
