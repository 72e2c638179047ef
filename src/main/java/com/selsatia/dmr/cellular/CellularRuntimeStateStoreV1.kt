/*
 * Keeps one cellular control session and, keyed by relay id, the relay bindings and measurements
 * that belong to it, all guarded by a single coroutine mutex. Most session reads first run the
 * expiry check, and clearing a session wipes bindings, measurements and the published active
 * binding together. Callers use the exact-session methods as compare-and-act steps, so an outdated
 * session snapshot cannot commit or refresh anything. putRelay stores binding/measurement pairs,
 * bestAvailable picks among fresh measurements with live bindings through the selection policy,
 * and activate publishes the chosen binding on activeBinding.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import com.selsatia.dmr.engine.cellular.CellularRelaySelectionPolicyV1
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runtime-only cellular session/binding cache.
 *
 * [currentSession] atomically expires a session whose [CellularControlSessionV1.expiresAt] has
 * passed, dropping its relay bindings and measurements along with it.
 */
class CellularRuntimeStateStoreV1 {
    private val mutex = Mutex()
    private var session: CellularControlSessionV1? = null
    /**
     * Both maps use relayId as key and keep insertion order, which is the order the measurement
     * scans below walk through.
     */
    private val bindings = linkedMapOf<String, CellularAuthorizedRelayBindingV1>()
    private val measurements = linkedMapOf<String, CellularRelayMeasurement>()
    /**
     * Reset to null whenever the session is cleared, expired or replaced by an unequal one.
     */
    private val activeBindingMutable = MutableStateFlow<CellularAuthorizedRelayBindingV1?>(null)
    val activeBinding: StateFlow<CellularAuthorizedRelayBindingV1?> = activeBindingMutable.asStateFlow()

    suspend fun currentSession(now: Instant): CellularControlSessionV1? = mutex.withLock {
        expireSessionLocked(now)
        session
    }

    suspend fun isExactCurrentSession(expected: CellularControlSessionV1, now: Instant): Boolean = mutex.withLock {
        expireSessionLocked(now)
        session == expected
    }

    /** Runs [commit] under the lock only while [expected] is still the current session. */
    suspend fun commitIfExactCurrentSession(
        expected: CellularControlSessionV1,
        now: Instant,
        commit: () -> Unit
    ): Boolean = mutex.withLock {
        expireSessionLocked(now)
        if (session != expected) return@withLock false
        // Runs while the lock is held, and Mutex is not reentrant, so a commit that calls back
        // into this store would deadlock.
        commit()
        true
    }

    /** Clears and returns the current session if it still equals [expected]. */
    suspend fun takeExactCurrentSession(expected: CellularControlSessionV1, now: Instant): CellularControlSessionV1? =
        mutex.withLock {
            expireSessionLocked(now)
            val current = session?.takeIf { it == expected } ?: return@withLock null
            clearSessionLocked()
            current
        }

    /** Returns the stored session without expiring it. */
    suspend fun sessionForTeardown(): CellularControlSessionV1? = mutex.withLock {
        // Skips expireSessionLocked, so teardown can still see a session whose expiresAt has
        // passed.
        session
    }

    /** Replaces the current session with [refreshed] while it still equals [expected] and keeps the same authority. */
    suspend fun updateCurrentSessionEvidence(
        expected: CellularControlSessionV1,
        refreshed: CellularControlSessionV1,
        now: Instant
    ): Boolean = mutex.withLock {
        expireSessionLocked(now)
        // Only the session field changes here, so existing bindings and measurements survive the
        // refresh.
        if (session != expected || !expected.sameStableAuthority(refreshed)) return@withLock false
        session = refreshed
        true
    }

    suspend fun clearSession() = mutex.withLock {
        clearSessionLocked()
    }

    private fun expireSessionLocked(now: Instant) {
        // A session expires once now reaches expiresAt: with expiresAt 10:00:00 and now 10:00:00
        // it is cleared. A null expiresAt never expires.
        if (session?.expiresAt?.let { !now.isBefore(it) } == true) clearSessionLocked()
    }

    private fun clearSessionLocked() {
        session = null
        bindings.clear()
        measurements.clear()
        activeBindingMutable.value = null
    }

    suspend fun replaceSession(value: CellularControlSessionV1?) = mutex.withLock {
        // Setting an equal session keeps the relay state; any different value, null included,
        // drops it.
        if (session != value) {
            bindings.clear()
            measurements.clear()
            activeBindingMutable.value = null
        }
        session = value
    }

    suspend fun putRelay(binding: CellularAuthorizedRelayBindingV1, measurement: CellularRelayMeasurement) = mutex.withLock {
        // Both ids must match; require throws IllegalArgumentException otherwise. An existing
        // entry for the relay is overwritten.
        require(binding.relayId == measurement.relayId && binding.regionId == measurement.regionId) { "CELLULAR_RELAY_BINDING_MEASUREMENT_MISMATCH" }
        bindings[binding.relayId] = binding
        measurements[binding.relayId] = measurement
    }

    suspend fun currentBindings(now: Instant): List<CellularAuthorizedRelayBindingV1> = mutex.withLock {
        // Expired bindings are filtered out here but stay in the map until the session is cleared.
        bindings.values.filter { now.isBefore(it.expiresAt) }.sortedBy { it.relayId }
    }

    suspend fun currentRelayMeasurements(now: Instant): List<CellularRelayMeasurement> = mutex.withLock {
        measurements.values.filter { measurement ->
            val binding = bindings[measurement.relayId] ?: return@filter false
            val age = Duration.between(measurement.measuredAt, now)
            // Measured at 10:00, a reading still counts at 10:05 but not at 10:05:01; a measuredAt
            // later than now gives a negative age and is dropped.
            now.isBefore(binding.expiresAt) && !age.isNegative && age <= MAX_AGE
        }
    }

    suspend fun refreshRelayMeasurement(
        binding: CellularAuthorizedRelayBindingV1,
        measurement: CellularRelayMeasurement,
        now: Instant
    ) = mutex.withLock {
        // The update is refused if the session id moved on, the binding expired, the stored
        // binding is no longer this one, or the ids disagree.
        if (session?.sessionId != binding.sessionId || !now.isBefore(binding.expiresAt) || bindings[binding.relayId] != binding ||
            binding.relayId != measurement.relayId || binding.regionId != measurement.regionId
        ) {
            throw IllegalArgumentException("CELLULAR_RELAY_HEALTH_CONTEXT_CHANGED")
        }
        measurements[binding.relayId] = measurement
    }

    suspend fun binding(relayId: String, now: Instant): CellularAuthorizedRelayBindingV1? = mutex.withLock {
        bindings[relayId]?.takeIf { now.isBefore(it.expiresAt) }
    }

    suspend fun activate(relayId: String, now: Instant): CellularAuthorizedRelayBindingV1 = mutex.withLock {
        val binding = bindings[relayId]
            ?.takeIf { now.isBefore(it.expiresAt) }
            ?: throw IllegalStateException("CELLULAR_RELAY_BINDING_NOT_CURRENT")
        activeBindingMutable.value = binding
        binding
    }

    suspend fun bestAvailable(now: Instant, excludingRelayId: String? = null): CellularAuthorizedRelayBindingV1? = mutex.withLock {
        val best = measurements.values.asSequence()
            .filter { it.relayId != excludingRelayId }
            .filter {
                val age = Duration.between(it.measuredAt, now)
                !age.isNegative && age <= MAX_AGE
            }
            .filter { bindings[it.relayId]?.expiresAt?.isAfter(now) == true }
            .toList()
            .let(CellularRelaySelectionPolicyV1::bestQualified)
        // The policy chooses among measurements, so the winning binding is looked up again by its
        // relay id.
        best?.let { bindings[it.relayId] }
    }

    /**
     * Freshness window shared by currentRelayMeasurements and bestAvailable.
     */
    private companion object { val MAX_AGE: Duration = Duration.ofMinutes(5) }
}
