package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision
import com.selsatia.dmr.engine.api.TransportAuthorizationGate
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class HybridAutoEngine : CommunicationEngine, AutoCloseable {
    private val mutex = Mutex()
    private val closed = AtomicBoolean(false)
    private val scope: CoroutineScope
    private val authorizationGate: TransportAuthorizationGate
    private val cj1Rf: CommunicationEngine
    private val mesh: CommunicationEngine
    @Volatile
    private var selectedEngine: CommunicationEngine
    private var selectionEpoch = 0L
    private var selectedAuthorizationContextId: String
    private var authorizationActivityGeneration = 0L
    private var pttOwner: PttOwner? = null
    private var authorizationMonitorUnavailable = false
    private var authorizationRecheckPending = false
    private val authorizationRecheckSignals: Channel<Unit>

    private fun observeTransportAuthorization() {
        // Each recheck signal re-evaluates the currently selected transport.
        scope.launch {
            for (signal in authorizationRecheckSignals) {
                enforceCurrentTransportAuthorization()
            }
        }
        // Watches the gate; if the change stream ends or fails, the monitor is marked unavailable.
        scope.launch {
            try {
                authorizationGate.changes.collect {
                    scheduleAuthorizationRecheck()
                }
                // A change stream that completes normally counts as a monitor failure unless the
                // engine is closed.
                if (!closed.get()) authorizationMonitorFailed()
            } catch (error: CancellationException) {
                if (!closed.get()) {
                    // NonCancellable lets the failure be recorded under the mutex even though this
                    // coroutine is already cancelled.
                    withContext(NonCancellable) { authorizationMonitorFailed() }
                }
                // Rethrow so cancellation still propagates after the failure is recorded.
                throw error
            } catch (_: Throwable) {
                authorizationMonitorFailed()
            }
        }
    }

    private suspend fun authorizationMonitorFailed() {
        mutex.withLock {
            if (closed.get()) return
            authorizationMonitorUnavailable = true
            setDiagnosticLocked("TRANSPORT_AUTHORIZATION_MONITOR_FAILED")
            requestAuthorizationRecheckLocked()
        }
    }

    private suspend fun enforceCurrentTransportAuthorization() {
        // Snapshot the selection under the lock so the suspending authorize call below runs
        // without holding the mutex.
        val selection = mutex.withLock {
            if (closed.get()) return
            // While an authorization step is in flight the recheck is deferred, not dropped; the
            // pending flag records that one is owed.
            if (authorizationActivityInFlightLocked()) {
                authorizationRecheckPending = true
                return
            }
            authorizationRecheckPending = false
            AuthorizationSelection(
                selectedEngine,
                selectionEpoch,
                selectedAuthorizationContextId,
                authorizationActivityGeneration,
                pttOwner,
                authorizationMonitorUnavailable
            )
        }
        val engine = selection.engine
        // The cj1Rf transport is never re-authorized here; only other selections are checked.
        if (engine === cj1Rf) return
        // Checked as PTT only when the PTT owner is the selected engine itself.
        val operation = if (selection.pttOwner?.engine === engine) {
            TransportAuthorizationOperation.PTT
        } else {
            TransportAuthorizationOperation.ACTIVE_OPERATION
        }
        // Once the change stream has failed, mesh is denied outright instead of asking the gate.
        val decision = if (selection.authorizationMonitorUnavailable && engine === mesh) {
            TransportAuthorizationDecision.deny("TRANSPORT_AUTHORIZATION_MONITOR_FAILED")
        } else {
            authorize(
                engine,
                operation,
                expectedAuthorizationContextId = selection.authorizationContextId
            )
        }
        if (!decision.authorized) {
            val revokeResult = revokeSelectedTransportAfterAuthorizationFailureOwned(
                decision.code,
                engine.transport,
                selection.epoch,
                selection
            )
            // A stale monitor snapshot means the selection moved on; check again later.
            if (
                revokeResult.isFailure &&
                stableCode(
                    revokeResult,
                    "HYBRID_SWITCH_STALE"
                ) == "HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE"
            ) {
                scheduleAuthorizationRecheck()
            }
            return
        }
        // The selection may have changed while authorize suspended; if the snapshot no longer
        // matches, check again.
        val stillCurrent = mutex.withLock { authorizationSelectionStillCurrentLocked(selection) }
        if (!stillCurrent) scheduleAuthorizationRecheck()
    }
}
