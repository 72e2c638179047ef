/*
 * Trims stored radio events to the retention policy; a null day count deletes every event.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import java.time.Duration
import java.time.Instant

suspend fun LocalRadioRepository.applyRadioEventRetentionRows(
    policy: MetadataRetentionPolicy,
    now: Instant,
) {
    when (val retention = policy.retentionDays) {
        null -> database.radioEventDao().deleteAll()
        else -> {
            // With 7 days, the cutoff is now minus 7 times 24 hours.
            database.radioEventDao().deleteOlderThan(now.minus(Duration.ofDays(retention.toLong())))
            // This runs after the age cut, so the count limit only sees rows inside the window.
            database.radioEventDao().pruneToNewest(2000)
        }
    }
}
