package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class HybridAutoEngine(
    private val cj1Rf: CommunicationEngine,
    private val clock: Clock,
    private val scope: CoroutineScope,
    initialMode: HybridSelectionMode,
) : CommunicationEngine, AutoCloseable {
    private var activeTransition: Transition? = null
    private var faultTeardownEngine: CommunicationEngine? = null
    private var operationInFlight = false
    private var pendingPtt: PttAttempt? = null
    private var pttOwner: PttOwner? = null
    private var releaseInFlight = false
    private var selectedAuthorizationContextId: String? = null
    private var selectionEpoch = 0L
    private val mutex = Mutex()

    @Volatile
    private var selectedEngine: CommunicationEngine = cj1Rf
    private var mode: HybridSelectionMode = initialMode

    // Checks the engine state, authorizes the transport before and after the request,
    // asks the selected engine for the grant, and releases or cancels the request
    // when it is no longer current.
    override suspend fun requestPtt(source: PttInputSource): Result<PttGrant> {
        // Reserves the attempt under the lock. Authorization and the engine request run outside
        // it, so every result is checked again before it is committed.
        val preparation = mutex.withLock PreparePtt@{
            ensureOpen()?.let { return@PreparePtt PttPreparation.Immediate(failure(it)) }
            val selected = selectedEngine
            if (activeTransition != null ||
                operationInFlight ||
                releaseInFlight ||
                faultTeardownEngine != null
            ) {
                return@PreparePtt PttPreparation.Immediate(
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_SWITCH_BUSY")
                )
            }
            if (pendingPtt != null) {
                return@PreparePtt PttPreparation.Immediate(
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_PTT_REQUEST_IN_PROGRESS")
                )
            }
            if (!selected.state.value.isSafeForPtt) {
                return@PreparePtt PttPreparation.Immediate(
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_SWITCH_BUSY")
                )
            }
            // In automatic mode, any engine other than cj1Rf needs a fresh measurement of its
            // transport. cj1Rf is exempt.
            if (mode == HybridSelectionMode.AUTOMATIC &&
                selected !== cj1Rf &&
                freshMeasurement(selected.transport, clock.instant()) == null
            ) {
                return@PreparePtt PttPreparation.Immediate(
                    denied(PttDenyReason.TRANSPORT_UNAVAILABLE, "HYBRID_FRESH_MEASUREMENT_REQUIRED")
                )
            }
            val owner = pttOwner
            // Sources already holding PTT tie it to one engine. A new source may only join that
            // same engine.
            if (owner != null && owner.engine !== selected) {
                return@PreparePtt PttPreparation.Immediate(
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_SWITCH_BUSY")
                )
            }
            // The token records selectionEpoch so a selection change made while unlocked marks
            // this attempt stale.
            val attempt = PttAttempt(
                token = selectionEpoch,
                engine = selected,
                source = source,
                authorizationContextId = selectedAuthorizationContextId,
            )
            pendingPtt = attempt
            updateCoordinatorLockLocked()
            PttPreparation.Start(attempt)
        }
        if (preparation is PttPreparation.Immediate) return preparation.result
        val attempt = (preparation as PttPreparation.Start).attempt
        var pttForwarded = false
        return try {
            val allowed = authorize(
                attempt.engine, TransportAuthorizationOperation.PTT,
                attempt.authorizationContextId
            )
            val preRequestStillCurrent = acceptPttAuthorizationIfCurrent(attempt, allowed)
            if (!preRequestStillCurrent) {
                return if (allowed.authorized) {
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_PTT_REQUEST_STALE")
                } else {
                    denied(PttDenyReason.TRANSPORT_UNAVAILABLE, allowed.code)
                }
            }
            // Second check right before forwarding. If the attempt had no context id, it reuses
            // the one returned by the first decision.
            val finalPreRequest = authorize(
                attempt.engine,
                TransportAuthorizationOperation.PTT,
                attempt.authorizationContextId ?: allowed.authorizationContextId
            )
            val finalPreRequestStillCurrent =
                acceptPttAuthorizationIfCurrent(attempt, finalPreRequest)
            if (!finalPreRequestStillCurrent) {
                return if (finalPreRequest.authorized) {
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_PTT_REQUEST_STALE")
                } else {
                    denied(
                        PttDenyReason.TRANSPORT_UNAVAILABLE,
                        finalPreRequest.code
                    )
                }
            }
            // Set before the engine call so that cancellation during the call still releases any
            // grant the engine may already hold.
            pttForwarded = true
            val granted = attempt.engine.requestPtt(source)
            // Authorization is checked again only after an actual grant, since a revoked grant
            // must be released.
            val postGrantAuthorization =
                if (granted.getOrNull() is PttGrant.Granted) {
                    authorize(
                        attempt.engine,
                        TransportAuthorizationOperation.PTT,
                        attempt.authorizationContextId ?: finalPreRequest.authorizationContextId
                    )
                } else {
                    null
                }
            var releaseActual = false
            var revoked: TransportAuthorizationDecision? = null
            val commit: Result<PttGrant> = mutex.withLock {
                // The grant counts only if nothing changed while the lock was released: same
                // attempt, epoch, engine and context, no transition or fault teardown, and a
                // passing post-grant authorization.
                val current =
                    pendingPtt === attempt &&
                        !attempt.cancelled &&
                        selectionEpoch == attempt.token &&
                        selectedEngine === attempt.engine &&
                        selectedAuthorizationContextId == attempt.authorizationContextId &&
                        activeTransition == null &&
                        faultTeardownEngine == null &&
                        (postGrantAuthorization == null || postGrantAuthorization.authorized)
                if (pendingPtt === attempt) {
                    // A stale grant keeps the attempt pending until the engine has released it.
                    val keepPendingForRelease =
                        !current && granted.getOrNull() is PttGrant.Granted
                    if (!keepPendingForRelease) pendingPtt = null
                }
                if (!current) {
                    // Only a stale grant needs undoing. A denial or failure from the engine leaves
                    // nothing held.
                    releaseActual = granted.getOrNull() is PttGrant.Granted
                    revoked =
                        postGrantAuthorization?.takeIf { !it.authorized }
                    setDiagnosticLocked(revoked?.code ?: "HYBRID_PTT_REQUEST_STALE")
                    updateCoordinatorLockLocked()
                    return@withLock denied(
                        if (revoked != null) PttDenyReason.TRANSPORT_UNAVAILABLE
                        else PttDenyReason.SAFETY_BLOCKED,
                        revoked?.code ?: "HYBRID_PTT_REQUEST_STALE"
                    )
                }
                if (granted.getOrNull() is PttGrant.Granted) {
                    val owner =
                        pttOwner ?: PttOwner(attempt.engine).also { pttOwner = it }
                    // Several input sources can share one owner. Each source granted is recorded
                    // against it.
                    owner.sources += source
                    setDiagnosticLocked(null)
                } else if (granted.isFailure) {
                    setDiagnosticLocked(stableCode(granted, "HYBRID_PTT_REQUEST_FAILED"))
                }
                updateCoordinatorLockLocked()
                granted
            }
            if (!releaseActual) return commit
            // Released outside the lock, like the request, so the engine call never runs while the
            // mutex is held.
            val release = attempt.engine.releasePtt(source)
            mutex.withLock {
                if (pendingPtt === attempt) {
                    pendingPtt = null
                    // A failed release sets faultTeardownEngine, which denies every later request
                    // with HYBRID_SWITCH_BUSY until it is cleared.
                    if (release.isFailure) {
                        faultTeardownEngine = attempt.engine
                        setDiagnosticLocked("HYBRID_PTT_RELEASE_FAILED")
                    }
                    updateCoordinatorLockLocked()
                    publishSelectedLocked()
                } else if (release.isFailure) {
                    faultTeardownEngine = attempt.engine
                    setDiagnosticLocked("HYBRID_PTT_RELEASE_FAILED")
                    updateCoordinatorLockLocked()
                }
            }
            commit
        } catch (cause: CancellationException) {
            // Cleanup runs under NonCancellable so it can take the lock and release the engine
            // even though this coroutine is cancelled. The cancellation is then rethrown.
            withContext(NonCancellable) {
                cancelPttAttemptIfOwned(attempt, pttForwarded)
            }
            throw cause
        }
    }

}
