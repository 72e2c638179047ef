/*
 * Helpers for the last-heard list: a fixed notice text for an RF profile ID match, the
 * filter-and-search step applied to UI entries, and the mapping from core radio transports to the
 * list's own transport values.
 */
package com.selsatia.dmr.feature.lastheard

import com.selsatia.dmr.core.model.RadioEventTransport

/**
 * Builds the notice text only; it does not compare the two IDs itself, and it always states that
 * the profile is unverified.
 */
fun lastHeardRfProfileMatchNotice(
    overAirSourceRadioId: Int,
    target: LastHeardCallAlertTarget,
): String =
    "Over-air RF source ID $overAirSourceRadioId matched self-set RF DMR profile ID " +
        "${target.rfDmrProfileId}. The profile is externally unverified and grants no " +
        "RF authority."

fun filterLastHeardEntries(
    entries: List<LastHeardUiEntry>,
    query: String,
    filter: LastHeardFilter,
): List<LastHeardUiEntry> {
    // The query is trimmed and lowercased once so every field is compared case-insensitively; for
    // example "  TG91 " searches for "tg91".
    val q = query.trim().lowercase()
    return entries.filter { entry ->
        val filterMatch = when (filter) {
            LastHeardFilter.ALL -> true
            LastHeardFilter.SAVED -> entry.sourceSaved
            LastHeardFilter.UNSAVED -> !entry.sourceSaved
            LastHeardFilter.RF -> entry.transport == LastHeardTransport.CJ1_RF
            // Every transport other than CJ1_RF counts as network, including the offline direct,
            // offline mesh and mesh gateway ones.
            LastHeardFilter.NETWORK -> entry.transport != LastHeardTransport.CJ1_RF
        }
        // An empty query matches every entry; otherwise null fields are dropped, and one remaining
        // field that contains the query is enough.
        val searchMatch = q.isEmpty() || listOfNotNull(
            entry.sourceContactName,
            entry.sourceRadioId.toString(),
            entry.talkgroupName,
            entry.talkgroupId?.toString(),
            entry.destinationRadioName,
            entry.destinationRadioId?.toString(),
            entry.channelName,
            entry.transport.displayName,
            entry.relayRegion,
        ).any { it.lowercase().contains(q) }
        filterMatch && searchMatch
    }
}

/**
 * The when expression must be exhaustive, so a new RadioEventTransport value stops compilation
 * here until it is mapped.
 */
internal fun RadioEventTransport.toLastHeardTransport(): LastHeardTransport = when (this) {
    RadioEventTransport.CJ1_RF -> LastHeardTransport.CJ1_RF
    RadioEventTransport.CELLULAR -> LastHeardTransport.CELLULAR
    RadioEventTransport.OFFLINE_DIRECT -> LastHeardTransport.OFFLINE_DIRECT
    RadioEventTransport.OFFLINE_MESH -> LastHeardTransport.OFFLINE_MESH
    RadioEventTransport.MESH_GATEWAY -> LastHeardTransport.MESH_GATEWAY
}
