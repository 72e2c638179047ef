/*
 * Turns raw radio events into the last-heard list. reduce indexes contacts, channels and
 * talkgroups by ID once, keeps only RX_ENDED events, converts each through toUiEntry, then sorts
 * newest first and caps the count. toUiEntry prefers the event's own fields and falls back to its
 * analyzer sample. It also cleans the relay region, hop count and duration, and takes its id from
 * stableId, which reuses the event id or hashes the event's fields into a UUID.
 */
package com.selsatia.dmr.feature.lastheard

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.core.model.Talkgroup
import java.nio.charset.StandardCharsets
import java.util.UUID

object LastHeardReducer {
    const val DEFAULT_LIMIT = 500
    /**
     * Upper bound on reduce's limit; larger requests are clamped to this value.
     */
    const val MAX_LIMIT = 2_000
    private const val MAX_RELAY_REGION_LENGTH = 64
    private const val MAX_HOP_COUNT = 64

    fun reduce(
        events: List<RadioEvent>,
        contacts: List<Contact>,
        channels: List<RadioChannel>,
        talkgroups: List<Talkgroup> = emptyList(),
        signalDbmVerified: Boolean = false,
        limit: Int = DEFAULT_LIMIT,
    ): List<LastHeardUiEntry> {
        // Private and group contacts are indexed separately because one DMR ID may appear in both.
        // When two contacts share an ID and a call type, the last one in the list wins.
        val privateByDmrId = contacts.asSequence()
            .filter { it.callType == CallType.PRIVATE }
            .associateBy { it.dmrId }
        val groupByDmrId = contacts.asSequence()
            .filter { it.callType == CallType.GROUP }
            .associateBy { it.dmrId }
        val channelById = channels.associateBy { it.id }
        val talkgroupById = talkgroups.associateBy { it.talkgroupId }
        // For example, a limit of 5000 becomes 2000, and a negative limit becomes 0, which yields
        // an empty list.
        val boundedLimit = limit.coerceIn(0, MAX_LIMIT)

        return events.asSequence()
            .filter { it.type == RadioEventType.RX_ENDED }
            .mapNotNull {
                it.toUiEntry(
                    privateByDmrId,
                    channelById,
                    signalDbmVerified,
                    talkgroupById,
                    groupByDmrId
                )
            }
            .sortedByDescending { it.timestamp }
            .take(boundedLimit)
            .toList()
    }

    private fun RadioEvent.toUiEntry(
        privateByDmrId: Map<Int, Contact>,
        channelById: Map<String, RadioChannel>,
        signalDbmVerified: Boolean,
        talkgroupById: Map<Int, Talkgroup>,
        groupByDmrId: Map<Int, Contact>,
    ): LastHeardUiEntry? {
        val source = sourceId ?: analyzerSample?.sourceId
        // An event produces no entry when neither the event nor its analyzer sample gives a
        // positive source ID.
        if (source == null || source <= 0) return null
        val type = callType ?: analyzerSample?.callType
        // A talkgroup is kept only for group calls and a target only for private calls, so an
        // unknown call type yields neither.
        val talkgroup = (this.talkgroup ?: analyzerSample?.talkgroup)
            ?.takeIf { type == CallType.GROUP }
        val target = targetId?.takeIf { type == CallType.PRIVATE }
        return LastHeardUiEntry(
            id = stableId(source, type, talkgroup ?: target),
            timestamp = timestamp,
            sourceRadioId = source,
            sourceContactName = when (sourceWasSaved) {
                true -> resolvedSourceName
                false -> null
                null -> privateByDmrId[source]?.name
            },
            callType = type,
            talkgroupId = talkgroup,
            talkgroupName = talkgroup?.let {
                // Names from the talkgroup list take priority over group contact names.
                talkgroupById[it]?.name ?: groupByDmrId[it]?.name
            },
            destinationRadioId = target,
            destinationRadioName = target?.let { privateByDmrId[it]?.name },
            channelId = channelId,
            channelName = channelId?.let { channelById[it]?.name },
            transport = transport.toLastHeardTransport(),
            slot = slot ?: analyzerSample?.activeSlot,
            colorCode = colorCode ?: analyzerSample?.colorCode,
            durationMs = durationMs?.coerceAtLeast(0L),
            signalDbm = rssiDbm ?: analyzerSample?.rssiDbm,
            signalDbmVerified = signalDbmVerified,
            relayRegion = relayRegion?.trim()
                ?.takeIf { it.isNotEmpty() &&
                    it.length <= MAX_RELAY_REGION_LENGTH &&
                    it.none(Character::isISOControl) },
            hopCount = hopCount?.takeIf { it in 0..MAX_HOP_COUNT },
        )
    }

    // Falls back to a name-based UUID built from the event's fields when no event id is present.
    private fun RadioEvent.stableId(
        source: Int,
        type: CallType?,
        destination: Int?,
    ): String {
        // An event id, when present, is used unchanged.
        eventId?.let { return it }
        // Null fields are written as "-" or as empty text so every separator stays in place.
        // Identical field values always produce the same UUID, which keeps the id steady across
        // repeated reductions.
        val stableSource = buildString {
            append(timestamp.epochSecond).append(':')
            append(timestamp.nano).append(':')
            append(source).append(':')
            append(type?.name ?: "-").append(':')
            append(destination ?: "-").append(':')
            append(channelId ?: "").append(':')
            append(transport.name).append(':')
            append(durationMs ?: "-").append(':')
            append(relayRegion ?: "").append(':')
            append(hopCount ?: "-")
        }
        return UUID.nameUUIDFromBytes(stableSource.toByteArray(StandardCharsets.UTF_8)).toString()
    }
}
