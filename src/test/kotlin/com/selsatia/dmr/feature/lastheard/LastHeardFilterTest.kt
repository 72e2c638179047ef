/*
 * Checks filterLastHeardEntries over three entries: RF with a saved name and talkgroup 91,
 * cellular without a name, and mesh with a name. A present source name makes an entry saved. RF
 * and network (cellular plus mesh) split by transport. Queries are trimmed and matched
 * case-insensitively against names, radio ids, talkgroup ids and transport.
 */
package com.selsatia.dmr.feature.lastheard

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class LastHeardFilterTest {
    /**
     * Every field but id, source, name, transport and talkgroup is null, so only those can affect
     * filtering.
     */
    private fun entry(id: String, source: Int, name: String?, transport: LastHeardTransport, tg: Int? = null) =
        LastHeardUiEntry(
            id = id, timestamp = Instant.EPOCH, sourceRadioId = source, sourceContactName = name,
            callType = null, talkgroupId = tg, talkgroupName = null, destinationRadioId = null,
            destinationRadioName = null, channelId = null, channelName = null, transport = transport,
            slot = null, colorCode = null, durationMs = null, signalDbm = null, signalDbmVerified = false,
        )

    private val rfSaved = entry("a", 3_100_001, "Alice", LastHeardTransport.CJ1_RF, tg = 91)
    private val cellUnsaved = entry("b", 2_000_002, null, LastHeardTransport.CELLULAR)
    private val meshSaved = entry("c", 4_000_003, "Bob", LastHeardTransport.OFFLINE_MESH)
    private val all = listOf(rfSaved, cellUnsaved, meshSaved)

    private fun ids(query: String, filter: LastHeardFilter) = filterLastHeardEntries(all, query, filter).map { it.id }

    @Test
    fun filtersSplitSavedAndTransport() {
        // A blank query with ALL keeps every entry in input order.
        assertEquals(listOf("a", "b", "c"), ids("  ", LastHeardFilter.ALL))
        assertEquals(listOf("a", "c"), ids("", LastHeardFilter.SAVED))
        assertEquals(listOf("b"), ids("", LastHeardFilter.UNSAVED))
        assertEquals(listOf("a"), ids("", LastHeardFilter.RF))
        assertEquals(listOf("b", "c"), ids("", LastHeardFilter.NETWORK))
    }

    @Test
    fun queryMatchesNamesIdsAndTransportCaseInsensitively() {
        assertEquals(listOf("a"), ids(" ALICE ", LastHeardFilter.ALL))
        // "31" matches only source id 3,100,001.
        assertEquals(listOf("a"), ids("31", LastHeardFilter.ALL))
        // "91" matches talkgroup 91; none of the source ids contains "91".
        assertEquals(listOf("a"), ids("91", LastHeardFilter.ALL))
        // "mesh" matches the OFFLINE_MESH transport text.
        assertEquals(listOf("c"), ids("mesh", LastHeardFilter.ALL))
        // The query and the filter both apply: Alice matches the query but isn't a network entry.
        assertEquals(emptyList<String>(), ids("alice", LastHeardFilter.NETWORK))
    }
}
