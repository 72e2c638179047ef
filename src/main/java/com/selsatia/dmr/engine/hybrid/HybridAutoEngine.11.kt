package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttInputSource
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HybridAutoEngine(
    private val engines: List<CommunicationEngine>,
    private val qualitySource: HybridQualitySource?,
) : CommunicationEngine, AutoCloseable {
    override fun close() {
        // The compare-and-set makes close run once; later or concurrent callers return at once
        // without waiting for teardown.
        if (!closed.compareAndSet(false, true)) return
        runBlocking {
            // Cancel pending work and capture what has to be released and disconnected.
            val snapshot = mutex.withLock {
                // Advancing the epoch marks every selection made before close as older than the
                // current one.
                selectionEpoch++
                activeTransition?.cancelled = true
                pendingPtt?.cancelled = true
                invalidateFencedOperationLocked()
                authorizationRecheckPending = false
                activeDisconnectOperationId = null
                activeAuthorizationRevocation = null
                automaticRefreshPending = false
                cancelMeasurementExpiryLocked()
                // Linked sets keep the order sources were added and drop a source listed both by
                // the owner and by the pending attempt.
                val pendingReleases = mutableMapOf<CommunicationEngine, MutableSet<PttInputSource>>()
                pttOwner?.let { owner ->
                    pendingReleases.getOrPut(owner.engine) { linkedSetOf() }.addAll(owner.sources)
                }
                pendingPtt?.let { attempt ->
                    pendingReleases.getOrPut(attempt.engine) { linkedSetOf() }.add(attempt.source)
                }

                // An engine can be owner, pending target, transition target and selected at once;
                // distinct disconnects each only once.
                val closeTargets = buildList {
                    pttOwner?.engine?.let(::add)
                    pendingPtt?.engine?.let(::add)
                    faultTeardownEngine?.let(::add)
                    activeTransition?.target?.let(::add)
                    add(selectedEngine)
                    addAll(engines)
                }.distinct()
                // Sets are copied so the snapshot does not share the mutable sets built under the
                // lock.
                CloseSnapshot(pendingReleases.mapValues { (_, sources) -> sources.toSet() }, closeTargets)
            }
            // Releases and disconnects run outside the lock, releases first. runCatching keeps one
            // failing engine from skipping the rest.
            snapshot.releases.forEach { (engine, sources) ->
                sources.forEach { source -> runCatching { engine.releasePtt(source) } }
            }
            snapshot.engines.forEach { engine -> runCatching { engine.disconnect() } }

            // State is cleared only after the engine calls, so nothing reads it as idle while they
            // run.
            mutex.withLock {
                pendingPtt = null
                pttOwner = null
                faultTeardownEngine = null
                activeTransition = null
                operationInFlight = false
                activeFencedOperationId = null
                activeFencedOperationKind = null
                authorizationRecheckPending = false
                activeDisconnectOperationId = null
                activeAuthorizationRevocation = null
                releaseInFlight = false
                coordinatorLocked = false
                publishSelectedLocked()
            }
        }
        // Channels close and the scope is cancelled only after teardown finishes.
        automaticRefreshSignals.close()
        authorizationRecheckSignals.close()
        runCatching { qualitySource?.close() }
        scope.cancel()
    }

    private fun observeEngine(engine: CommunicationEngine) {
        scope.launch { }
        scope.launch { }
        scope.launch { }
    }

    private fun observeQualitySource(source: HybridQualitySource) {
        scope.launch { }
    }

    private val mutex = Mutex()
    private val closed = AtomicBoolean(false)
    private val scope: CoroutineScope
    private val automaticRefreshSignals: Channel<Unit>
    private val authorizationRecheckSignals: Channel<Unit>
    @Volatile private var selectedEngine: CommunicationEngine
    @Volatile private var coordinatorLocked: Boolean
    private var activeTransition: Transition?
    private var pendingPtt: PttAttempt?
    private var pttOwner: PttOwner?
    private var faultTeardownEngine: CommunicationEngine?
    private var operationInFlight: Boolean
    private var activeFencedOperationId: Long?
    private var activeFencedOperationKind: FencedOperationKind?
    private var authorizationRecheckPending: Boolean
    private var activeDisconnectOperationId: Long?
    private var activeAuthorizationRevocation: AuthorizationRevocationReservation?
    private var releaseInFlight: Boolean
    private var automaticRefreshPending: Boolean
    private var selectionEpoch: Long
}
