package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import java.time.Instant

/**
 * Events of any other type never update a channel's last activity.
 */
private val CHANNEL_ACTIVITY_TYPES =
    setOf(
        RadioEventType.RX_STARTED,
        RadioEventType.RX_ENDED,
        RadioEventType.TX_STARTED,
        RadioEventType.TX_ENDED,
    )

/**
 * Derives the most recent activity timestamp per channel from radio events. Activity events
 * without a channel ID are ignored.
 */
fun reduceChannelLastActivity(events: List<RadioEvent>): Map<String, Instant> {
    val lastRadioEventByChannel = mutableMapOf<String, Instant>()
    events.forEach { event ->
        if (event.type !in CHANNEL_ACTIVITY_TYPES) return@forEach
        val channelId = event.channelId ?: return@forEach
        val timestamp = event.timestamp
        val current = lastRadioEventByChannel[channelId]
        // Strict greater-than means input order does not matter. For example, TX_ENDED at 10:05
        // and RX_STARTED at 10:01 on one channel yield 10:05.
        if (current == null || timestamp > current) {
            lastRadioEventByChannel[channelId] = timestamp
        }
    }
    return lastRadioEventByChannel
}
