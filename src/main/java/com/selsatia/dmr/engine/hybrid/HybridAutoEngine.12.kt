package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationTransport
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class HybridAutoEngine(
    private val authorizationFailurePolicy: HybridAuthorizationFailurePolicy,
) : CommunicationEngine, AutoCloseable {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()
    @Volatile private var selectedEngine: CommunicationEngine
    private var selectionEpoch = 0L
    private var pttOwner: PttOwner? = null
    private var selectedAuthorizationContextId: String? = null
    private var authorizationActivityGeneration = 0L
    private var authorizationMonitorUnavailable = false

    // Runs under NonCancellable so the revocation finishes even if the caller is cancelled.
    private suspend fun revokeSelectedTransportAfterAuthorizationFailureOwned(
        code: String,
        expectedUnauthorizedTransport: CommunicationTransport,
        expectedSelectionEpoch: Long?,
        expectedAuthorizationSelection: AuthorizationSelection,
    ): Result<Unit> = withContext(NonCancellable) {
        when (authorizationFailurePolicy) {
            HybridAuthorizationFailurePolicy.RETURN_TO_CJ1_RF ->
                forceCj1RfAfterAuthorizationFailureOwned(
                    code = code,
                    expectedUnauthorizedTransport = expectedUnauthorizedTransport,
                    expectedSelectionEpoch = expectedSelectionEpoch,
                    expectedAuthorizationSelection = expectedAuthorizationSelection,
                )
            HybridAuthorizationFailurePolicy.DISCONNECT_SELECTED_ADD_ON ->
                disconnectSelectedAddOnAfterAuthorizationFailureOwned(
                    code = code,
                    expectedUnauthorizedTransport = expectedUnauthorizedTransport,
                    expectedSelectionEpoch = expectedSelectionEpoch,
                    expectedAuthorizationSelection = expectedAuthorizationSelection,
                )
        }
    }

    /**
     * Revokes the selected transport only if the caller's snapshot still matches the current
     * selection; the check and snapshot happen under the mutex, the revocation after it is
     * released.
     */
    public suspend fun revokeSelectedTransportAfterAuthorizationFailure(
        code: String,
        expectedSelection: HybridAuthorizationSelectionSnapshot,
    ): Result<Unit> {
        // Codes must be 1 to 96 characters of A-Z, 0-9 or underscore; anything else throws
        // IllegalArgumentException.
        require(code.matches(Regex("[A-Z0-9_]{1,96}")))
        val expectedUnauthorizedTransport: CommunicationTransport
        val expectedSelectionEpoch: Long?
        val expectedAuthorizationSelection: AuthorizationSelection
        mutex.withLock {
            ensureOpen()?.let { return failure(it) }
            // Any change in transport, epoch, context id or activity generation means the snapshot
            // describes an earlier selection, so revoking could hit a transport chosen since.
            if (
                selectedEngine.transport != expectedSelection.transport ||
                selectionEpoch != expectedSelection.selectionEpoch ||
                selectedAuthorizationContextId != expectedSelection.authorizationContextId ||
                authorizationActivityGeneration != expectedSelection.authorizationActivityGeneration
            ) {
                requestAuthorizationRecheckLocked()
                return failure("HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE")
            }
            // While authorization activity is in flight, the code is kept as a diagnostic and a
            // recheck is requested instead of revoking.
            if (authorizationActivityInFlightLocked()) {
                setDiagnosticLocked(code)
                requestAuthorizationRecheckLocked()
                return failure("HYBRID_OPERATION_IN_PROGRESS")
            }
            expectedUnauthorizedTransport = expectedSelection.transport
            expectedSelectionEpoch = expectedSelection.selectionEpoch
            // Captured under the lock so the revocation step can compare against this exact state
            // after the lock is released.
            expectedAuthorizationSelection = AuthorizationSelection(
                engine = selectedEngine,
                selectionEpoch = selectionEpoch,
                authorizationContextId = selectedAuthorizationContextId,
                authorizationActivityGeneration = authorizationActivityGeneration,
                pttOwner = pttOwner,
                authorizationMonitorUnavailable = authorizationMonitorUnavailable,
            )
        }
        val result = revokeSelectedTransportAfterAuthorizationFailureOwned(
            code = code,
            expectedUnauthorizedTransport = expectedUnauthorizedTransport,
            expectedSelectionEpoch = expectedSelectionEpoch,
            expectedAuthorizationSelection = expectedAuthorizationSelection,
        )
        // A stale result from the revocation step means the selection changed while unlocked, so a
        // fresh check is scheduled.
        if (
            result.isFailure &&
            result.stableCode("HYBRID_SWITCH_STALE") == "HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE"
        ) {
            scheduleAuthorizationRecheck()
        }
        return result
    }

}
