/*
 * Chooses which of two wide-area transports, RF or cellular, carries traffic, and allows only one
 * switch between them at a time. Health readings reach evaluate, manual choices reach
 * requestManual and failure reports reach recordTransportFailure, and each can end in
 * requestSwitch. requestSwitch returns a numbered Switch, defers the target while a keyed call is
 * active, or leaves the selection as it is. Before another switch or a new keyed call can begin,
 * the caller must report the outcome through completeTransition with the matching id. Every public
 * method synchronizes on the instance, so all fields form one lock-guarded state.
 */
package com.selsatia.dmr.engine.hybrid

internal class Cj1TransportArbiter(
    private val policy: Cj1TransportArbiterPolicy = Cj1TransportArbiterPolicy(),
) {
    /**
     * Starts at 1 and increases by one for each transition created, so completeTransition can
     * reject an id that is not the active one.
     */
    private var nextTransitionId = 1L
    private var selected = Cj1WideAreaTransport.RF
    private var automaticEnabled = false
    private var keyedCallActive = false
    private var activeTransition: Cj1TransportTransition? = null
    private var deferredTarget: Cj1WideAreaTransport? = null
    private var deferredReason: TransportTransitionReason? = null
    /**
     * Holds the alternate transport that last met the switch conditions; candidateSinceMs records
     * when it was first seen, and clearCandidate resets both.
     */
    private var candidate: Cj1WideAreaTransport? = null
    private var candidateSinceMs: Long? = null
    /**
     * Set when a transition completes, whether it succeeded or failed, so a failed attempt also
     * starts the cooldown.
     */
    private var lastCommittedSwitchAtMs: Long? = null
    private var observations: Map<Cj1WideAreaTransport, TransportHealth> = emptyMap()
    private var lastDiagnosticCode: String? = null

    @Synchronized
    fun snapshot(): Cj1TransportArbiterSnapshot = Cj1TransportArbiterSnapshot(
        selected = selected,
        automaticEnabled = automaticEnabled,
        keyedCallActive = keyedCallActive,
        transition = activeTransition,
        deferredTarget = deferredTarget,
        lastDiagnosticCode = lastDiagnosticCode,
    )

    @Synchronized
    fun setAutomaticEnabled(enabled: Boolean) {
        automaticEnabled = enabled
        clearCandidate()
        // Only deferrals for quality reasons are dropped; manual and failure deferrals still
        // replay when the keyed call ends.
        if (!enabled && deferredReason == TransportTransitionReason.AUTOMATIC_QUALITY) {
            clearDeferred()
        }
    }

    @Synchronized
    fun requestManual(target: Cj1WideAreaTransport, nowMs: Long): Cj1TransportDecision {
        require(nowMs >= 0)
        // A manual request leaves automatic mode off, so evaluate returns the manual-mode code
        // until setAutomaticEnabled(true) is called.
        automaticEnabled = false
        clearCandidate()
        // Asking for the current transport with no transition in flight cancels any pending
        // deferral.
        if (target == selected && activeTransition == null) {
            clearDeferred()
            lastDiagnosticCode = null
            return Cj1TransportDecision.Unchanged()
        }
        return requestSwitch(target, TransportTransitionReason.MANUAL, nowMs, deferWhenBusy = true)
    }

    @Synchronized
    fun evaluate(health: Collection<TransportHealth>, nowMs: Long): Cj1TransportDecision {
        require(nowMs >= 0)
        // Duplicates are rejected because associateBy would otherwise keep only the last reading
        // for a transport.
        require(health.map { it.transport }.distinct().size == health.size) {
            "health observations must have unique transports"
        }
        // Stored before the early returns, so later calls use the latest set even in manual mode.
        observations = health.associateBy { it.transport }

        if (!automaticEnabled) {
            clearCandidate()
            return Cj1TransportDecision.Unchanged("CJ1_HANDOFF_MANUAL_MODE")
        }
        if (activeTransition != null) {
            return Cj1TransportDecision.Unchanged("CJ1_HANDOFF_TRANSITION_IN_FLIGHT")
        }

        val selectedHealth = freshObservation(selected, nowMs)
        val alternate = selected.other()
        val alternateHealth = freshObservation(alternate, nowMs)
        val selectedUsable = selectedHealth?.isUsable() == true
        val alternateUsable = alternateHealth?.isUsable() == true

        // The !! operators cannot fail because a usable reading is never null. Example: selected
        // at 50 with a margin of 15 means the alternate needs 65 or more.
        val alternateMeetsMargin = selectedUsable && alternateUsable && alternateHealth!!.qualityScore >=
            selectedHealth!!.qualityScore + policy.switchQualityMargin
        if (selectedUsable && !alternateMeetsMargin) {
            clearCandidate()
            return Cj1TransportDecision.Unchanged()
        }
        // This point is reached only when the selected transport is unusable, so with no usable
        // alternate the code can only report the problem.
        if (!alternateUsable) {
            clearCandidate()
            lastDiagnosticCode = "CJ1_HANDOFF_NO_USABLE_ALTERNATE"
            return Cj1TransportDecision.Unchanged(lastDiagnosticCode)
        }

        val reason = if (selectedUsable) {
            TransportTransitionReason.AUTOMATIC_QUALITY
        } else {
            TransportTransitionReason.SELECTED_TRANSPORT_FAILED
        }
        // A new candidate starts the dwell timer; with a dwell of 0 it falls through and can
        // switch in the same call.
        if (candidate != alternate) {
            candidate = alternate
            candidateSinceMs = nowMs
            if (policy.candidateDwellMs > 0) {
                return Cj1TransportDecision.Unchanged("CJ1_HANDOFF_HYSTERESIS_DWELL")
            }
        }
        val firstSeen = checkNotNull(candidateSinceMs)
        // Example: candidate first seen at 1_000 with a 3_000 dwell; at 3_500 the elapsed 2_500
        // still dwells, and at 4_000 the switch is allowed.
        val dwelledEnough = nowMs - firstSeen >= policy.candidateDwellMs
        // With no earlier switch the let yields null and the check passes. Example: last switch at
        // 20_000, interval 10_000, now 28_000 gives 8_000, which is too soon.
        val cooledDown = lastCommittedSwitchAtMs
            ?.let { nowMs - it >= policy.minimumSwitchIntervalMs } != false
        return if (dwelledEnough && cooledDown) {
            requestSwitch(alternate, reason, nowMs, deferWhenBusy = true)
        } else {
            Cj1TransportDecision.Unchanged(
                if (!dwelledEnough) {
                    "CJ1_HANDOFF_HYSTERESIS_DWELL"
                } else {
                    "CJ1_HANDOFF_COOLDOWN"
                },
            )
        }
    }

    @Synchronized
    fun beginKeyedCall(): Boolean {
        // Keying is refused while a transition is in flight or a call is already keyed.
        if (activeTransition != null || keyedCallActive) return false
        keyedCallActive = true
        return true
    }

    @Synchronized
    fun endKeyedCall(nowMs: Long): Cj1TransportDecision {
        require(nowMs >= 0)
        if (!keyedCallActive) return Cj1TransportDecision.Unchanged("CJ1_HANDOFF_NOT_KEYED")
        keyedCallActive = false
        val target = deferredTarget ?: return Cj1TransportDecision.Unchanged()
        // The deferred target and reason are always set together in requestSwitch, so MANUAL is
        // only a fallback.
        val reason = deferredReason ?: TransportTransitionReason.MANUAL
        clearDeferred()
        if (reason == TransportTransitionReason.AUTOMATIC_QUALITY ||
            reason == TransportTransitionReason.SELECTED_TRANSPORT_FAILED
        ) {
            // Automatic decisions deferred during the call are not replayed;
            // health must be evaluated again after TX ends.
            clearCandidate()
            return Cj1TransportDecision.Unchanged("CJ1_HANDOFF_FRESH_REEVALUATION_REQUIRED")
        }
        return requestSwitch(target, reason, nowMs, deferWhenBusy = false)
    }

    @Synchronized
    fun recordTransportFailure(
        transport: Cj1WideAreaTransport,
        nowMs: Long,
    ): Cj1TransportDecision {
        require(nowMs >= 0)
        // A failure on the transport that is not selected is ignored.
        if (transport != selected) return Cj1TransportDecision.Unchanged()
        // A cellular failure always rolls back to RF. An RF failure moves to cellular only in
        // automatic mode and only when a fresh, usable cellular reading exists.
        val rollbackTarget = when (transport) {
            Cj1WideAreaTransport.CELLULAR -> Cj1WideAreaTransport.RF
            Cj1WideAreaTransport.RF -> if (automaticEnabled) {
                freshObservation(Cj1WideAreaTransport.CELLULAR, nowMs)
                    ?.takeIf { it.isUsable() }
                    ?.let { Cj1WideAreaTransport.CELLULAR }
            } else {
                null
            }
        }
        if (rollbackTarget == null) {
            lastDiagnosticCode = "CJ1_HANDOFF_SELECTED_TRANSPORT_FAILED"
            return Cj1TransportDecision.Unchanged(lastDiagnosticCode)
        }
        return requestSwitch(
            target = rollbackTarget,
            reason = if (transport == Cj1WideAreaTransport.CELLULAR) {
                TransportTransitionReason.CELLULAR_ROLLBACK
            } else {
                TransportTransitionReason.SELECTED_TRANSPORT_FAILED
            },
            nowMs = nowMs,
            deferWhenBusy = true,
        )
    }

    @Synchronized
    fun completeTransition(
        transitionId: Long,
        succeeded: Boolean,
        nowMs: Long,
    ): Cj1TransportArbiterSnapshot {
        require(nowMs >= 0)
        // A missing transition throws IllegalStateException; a wrong id fails require with
        // IllegalArgumentException.
        val transition = activeTransition ?: throw IllegalStateException("CJ1_HANDOFF_NO_TRANSITION")
        require(transition.id == transitionId) { "CJ1_HANDOFF_STALE_TRANSITION" }
        // Clearing the active transition reopens keying.
        activeTransition = null
        clearCandidate()
        // Both outcomes stamp the cooldown start.
        lastCommittedSwitchAtMs = nowMs
        if (succeeded) {
            selected = transition.to
            lastDiagnosticCode = null
        } else {
            // Keep the current selection; the target has to be reacquired.
            lastDiagnosticCode = if (transition.to == Cj1WideAreaTransport.CELLULAR) {
                "CJ1_HANDOFF_CELLULAR_CONNECT_FAILED_RF_RETAINED"
            } else {
                "CJ1_HANDOFF_RF_CONNECT_FAILED_ROUTE_RETAINED"
            }
        }
        return snapshot()
    }

    @Synchronized
    private fun requestSwitch(
        target: Cj1WideAreaTransport,
        reason: TransportTransitionReason,
        nowMs: Long,
        deferWhenBusy: Boolean,
    ): Cj1TransportDecision {
        // The in-flight check comes before the keyed check, so nothing is deferred while a
        // transition is running.
        if (activeTransition != null) {
            lastDiagnosticCode = "CJ1_HANDOFF_TRANSITION_IN_FLIGHT"
            return Cj1TransportDecision.Unchanged(lastDiagnosticCode)
        }
        if (keyedCallActive) {
            // When deferWhenBusy is false, the Deferred result is still returned but nothing is
            // stored.
            if (deferWhenBusy) {
                deferredTarget = target
                deferredReason = reason
            }
            lastDiagnosticCode = "CJ1_HANDOFF_KEYED_CALL_INTERLOCK"
            return Cj1TransportDecision.Deferred(target, lastDiagnosticCode!!)
        }
        // A target equal to the selection leaves any existing deferral in place.
        if (target == selected) return Cj1TransportDecision.Unchanged()
        // selected does not change here; it changes only when completeTransition reports success.
        val transition = Cj1TransportTransition(nextTransitionId++, selected, target, reason)
        activeTransition = transition
        clearDeferred()
        lastDiagnosticCode = null
        return Cj1TransportDecision.Switch(transition)
    }

    private fun freshObservation(
        transport: Cj1WideAreaTransport,
        nowMs: Long,
    ): TransportHealth? = observations[transport]
        ?.takeIf {
            // Readings stamped later than now are rejected, and the age limit is inclusive.
            // Example: max 5_000, observed at 1_000; a reading at now 6_000 is kept, and at 6_001
            // it is dropped.
            it.observedAtMs <= nowMs &&
                nowMs - it.observedAtMs <= policy.maximumObservationAgeMs
        }

    /**
     * With the default minimum of 30, an available transport scoring 29 is unusable and one
     * scoring 30 is usable.
     */
    private fun TransportHealth.isUsable(): Boolean =
        available && qualityScore >= policy.minimumUsableQuality

    private fun clearCandidate() {
        candidate = null
        candidateSinceMs = null
    }

    private fun clearDeferred() {
        deferredTarget = null
        deferredReason = null
    }
}

private fun Cj1WideAreaTransport.other(): Cj1WideAreaTransport = when (this) {
    Cj1WideAreaTransport.RF -> Cj1WideAreaTransport.CELLULAR
    Cj1WideAreaTransport.CELLULAR -> Cj1WideAreaTransport.RF
}
