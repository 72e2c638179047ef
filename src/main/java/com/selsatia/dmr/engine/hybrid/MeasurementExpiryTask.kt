/*
 * Waits delayMs, then, under the engine mutex, requests an automatic refresh and schedules the
 * next expiry, unless the engine has closed or a newer token has replaced this task.
 */
package com.selsatia.dmr.engine.hybrid

import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal class MeasurementExpiryTask(
    private val delayMs: Long,
    private val engine: HybridAutoEngine,
    private val token: Long,
    private val wakeAt: Instant,
) {
    suspend fun execute() {
        delay(delayMs)
        engine.mutex.withLock {
            // A token that differs from measurementExpiryEpoch means a later schedule has replaced
            // this task.
            if (engine.closed.get() || token != engine.measurementExpiryEpoch) return@withLock
            engine.measurementExpiryJob = null
            val now = engine.clock.instant()
            // The refresh runs only once the clock has reached wakeAt.
            if (now.isBefore(wakeAt)) return@withLock
            engine.requestAutomaticRefreshLocked()
            engine.rescheduleMeasurementExpiryLocked(now)
        }
    }
}
