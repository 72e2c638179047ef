package com.selsatia.dmr.account

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

internal suspend fun awaitTalkerExpiry(
    engine: AccountCellularPttEngineV1,
    generation: Long,
    expiresAt: Instant,
) {
    while (true) {
        // A newer schedule supersedes this one.
        if (generation != engine.talkerExpiryProjectionGeneration.get()) return
        val now = engine.clock.instant()
        if (!expiresAt.isAfter(now)) {
            // The talker lease has expired; recompute the projection from the current media status.
            engine.projectMediaStatus(engine.media.status.value)
            return
        }
        // The clock is re-checked after every delay, so an early wake simply waits again.
        delay(ceilingDelayMillis(Duration.between(now, expiresAt)))
    }
}
