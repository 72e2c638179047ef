/*
 * Checks LastHeardReducer.reduce, which turns radio events, contacts, a second list left empty
 * here and optional talkgroups into last-heard entries. Only completed receptions with a real
 * source make entries, newest first. Names come from contacts or talkgroups unless the event
 * itself says the source wasn't saved.
 */
package com.selsatia.dmr.feature.lastheard

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.TalkgroupPrivacyPolicy
import com.selsatia.dmr.core.model.TalkgroupTransport
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LastHeardReducerTest {
    private val alice = Contact("c1", "Alice", 3_100_001, CallType.PRIVATE)
    /**
     * Shares id 91 with tg91, so the talkgroup-name assertion shows which lookup wins.
     */
    private val groupContact = Contact("c2", "Group contact", 91, CallType.GROUP)
    private val tg91 = Talkgroup("t1", 91, "Worldwide", allowedTransports = setOf(TalkgroupTransport.CJ1_RF), privacyPolicy = TalkgroupPrivacyPolicy.RF_CHANNEL_POLICY)

    /**
     * Each call builds a finished reception (RX_ENDED) at the given epoch second, as a group call
     * to 91 by default.
     */
    private fun rx(source: Int?, at: Long, type: CallType? = CallType.GROUP, tg: Int? = 91, target: Int? = null) =
        RadioEvent(RadioEventType.RX_ENDED, Instant.ofEpochSecond(at), sourceId = source, callType = type, talkgroup = tg, targetId = target)

    @Test
    fun keepsReceivedCallsNewestFirstWithResolvedNames() {
        // Four events: Alice's group call at 10 s, a private call to Alice at 20 s, an RX_STARTED
        // and a group call from source 0 at 30 s.
        val events = listOf(
            rx(3_100_001, 10),
            rx(3_100_002, 20, type = CallType.PRIVATE, target = 3_100_001),
            RadioEvent(RadioEventType.RX_STARTED, sourceId = 5),
            rx(0, 30),
        )
        val entries = LastHeardReducer.reduce(events, listOf(alice, groupContact), emptyList(), listOf(tg91))

        // Only two entries remain: the RX_STARTED and the source-0 call are dropped, and the 20 s
        // call comes before the 10 s one.
        assertEquals(listOf(3_100_002, 3_100_001), entries.map { it.sourceRadioId })
        val private = entries[0]
        // The rx helper set talkgroup 91, yet the private-call entry has no talkgroup id.
        assertNull(private.talkgroupId)
        assertEquals("Alice", private.destinationRadioName)
        val group = entries[1]
        assertEquals("Alice", group.sourceContactName)
        // The talkgroup list's "Worldwide" is used, not the group contact with the same id.
        assertEquals("Worldwide", group.talkgroupName)
        // The entry id is the same with no contacts or talkgroups, so ids don't depend on name
        // lookup.
        assertEquals(group.id, LastHeardReducer.reduce(events, emptyList(), emptyList())[1].id)
    }

    @Test
    fun savedFlagOnEventOverridesContactLookupAndLimitIsBounded() {
        val events = listOf(RadioEvent(RadioEventType.RX_ENDED, sourceId = 3_100_001, sourceWasSaved = false, resolvedSourceName = "X"))
        // sourceWasSaved = false wins over both the matching contact Alice and the event's own
        // resolved name "X".
        assertNull(LastHeardReducer.reduce(events, listOf(alice), emptyList()).single().sourceContactName)
        // A negative limit yields an empty list rather than an error.
        assertEquals(0, LastHeardReducer.reduce(events, listOf(alice), emptyList(), limit = -1).size)
    }
}
