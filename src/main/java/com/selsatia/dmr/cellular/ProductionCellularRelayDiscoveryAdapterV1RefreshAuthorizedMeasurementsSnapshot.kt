/*
 * Builds a health snapshot for the currently bound cellular relay plus a chosen set of backup
 * relays. It checks the execution context, requires a current session with an unexpired active
 * binding for the backend configuration, and requires every current binding's relay to appear in
 * the signed relay directory. Stored measurements rank the backup candidates, and a probe round
 * number is passed with them to selectCellularRelayHealthBindingsV1. The active binding is
 * measured first, then every selected binding after the first is measured concurrently. The
 * context is checked again after measuring, and the result lists measurements by round-trip time,
 * then relay id.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import com.selsatia.dmr.engine.cellular.CellularRelaySelectionPolicyV1
import com.selsatia.dmr.engine.cellular.requireCurrent

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

private suspend fun ProductionCellularRelayDiscoveryAdapterV1.refreshAuthorizedMeasurementsSnapshot(): CellularRelayHealthSnapshotV1 {
        val executionContext = execution
        val backend = runtime.backend
        executionContext.requireCurrent(backend, clock.instant())
        // The clock is read once here, so the session, the binding expiry, the current bindings
        // and the stored measurements are all judged against the same instant.
        val now = clock.instant()
        val session =
            stateStore.currentSession(now)
                ?: error("CELLULAR_CONTROL_SESSION_NOT_CURRENT")
        val binding =
            stateStore.activeBinding.value
                ?.takeIf {
                    // The binding must belong to this session and this backend configuration, and
                    // must expire strictly after now, so an expiresAt equal to now is rejected.
                    it.sessionId == session.sessionId &&
                        it.configurationId == runtime.backend.configurationId &&
                        now.isBefore(it.expiresAt)
                }
                ?: error("CELLULAR_RELAY_BINDING_NOT_CURRENT")
        val bindings = stateStore.currentBindings(now)
        val directoryRelayIds = relayIds(runtime.signedRelayDirectory).toSet()
        // The active binding must be one of the current bindings, and no current binding may point
        // at a relay missing from the signed directory.
        require(
            binding.relayId in directoryRelayIds &&
                bindings.any { it == binding } &&
                bindings.all { it.relayId in directoryRelayIds },
        ) { "CELLULAR_RELAY_HEALTH_BINDINGS_INCOMPLETE" }
        val selectionPolicy = CellularRelaySelectionPolicyV1
        // Candidates leave out the active relay and keep only eligible ones, ranked by the policy
        // comparator, then lower RTT, relay id and instance id; distinct keeps each relay at its
        // best rank, e.g. two instances of relay R at 40 and 25 ms with equal policy rank place R
        // once, where the 25 ms sample sits.
        val backups =
            stateStore.currentRelayMeasurements(now)
                .asSequence()
                .filter { it.relayId != binding.relayId }
                .filter(selectionPolicy::isEligible)
                .sortedWith(
                    compareBy<CellularRelayMeasurement>(selectionPolicy::selectionComparator)
                        .thenBy { it.rttMilliseconds }
                        .thenBy { it.relayId }
                        .thenBy { it.instanceId },
                )
                .map { it.relayId }
                .distinct()
                .toList()
        // The probe round wraps to zero instead of overflowing.
        val round = healthProbeRound.getAndUpdate {
            // getAndUpdate returns the value from before the update, so this refresh uses the old
            // round and the next refresh sees the incremented one.
            if (it == Long.MAX_VALUE) 0 else it + 1
        }
        val checkedBindings =
            selectCellularRelayHealthBindingsV1(
                active = binding,
                bindings = bindings,
                round = round,
                preferredBackupRelayIds = backups,
            )
        // Probe samples are capped at four, e.g. a relayProbeCount of 10 gives 4 and a count of 2
        // gives 2.
        val samples = minOf(runtime.relayProbeCount, 4)
        val active = measureAuthorizedBindingForHealth(session, binding, samples)
        val backupMeasurements =
            supervisorScope {
                checkedBindings
                    .drop(1)
                    .map { selected ->
                        async {
                            measureAuthorizedBindingForHealth(session, selected, samples)
                        }
                    }.awaitAll()
            }
        // Measuring suspends, so the context is checked again to throw away results if it stopped
        // being current meanwhile.
        execution.requireCurrent(runtime.backend, clock.instant())
        return CellularRelayHealthSnapshotV1(
            activeRelayId = binding.relayId,
            measurements =
                (listOf(active) + backupMeasurements).sortedWith(
                    compareBy<CellularRelayMeasurement> { it.rttMilliseconds }
                        .thenBy { it.relayId },
                ),
        )
    }
