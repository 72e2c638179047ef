/*
 * Checks CurrentTalkerResolver.resolve, which names the source and destination of the active call
 * from contacts and optional talkgroups. Contacts sharing a DMR id are told apart by call type,
 * and a group call's destination prefers a talkgroup name over a group contact.
 */
package com.selsatia.dmr.feature.radio

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.TalkgroupPrivacyPolicy
import com.selsatia.dmr.core.model.TalkgroupTransport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CurrentTalkerResolverTest {
    /**
     * Two contacts share id 3,100,001 with different call types, so the lookup must honour call
     * type to pick the right name.
     */
    private val contacts = listOf(
        Contact("c1", "Alice", 3_100_001, CallType.PRIVATE),
        Contact("c2", "Alice group", 3_100_001, CallType.GROUP),
        Contact("c3", "Local 9", 9, CallType.GROUP),
    )

    @Test
    fun groupCallPrefersTalkgroupNameOverGroupContact() {
        val state = RadioState(sourceId = 3_100_001, destinationId = 9, activeCallType = CallType.GROUP)
        val talkgroups = listOf(Talkgroup("t", 9, "Firmware 9", allowedTransports = setOf(TalkgroupTransport.CJ1_RF), privacyPolicy = TalkgroupPrivacyPolicy.RF_CHANNEL_POLICY))

        val identity = CurrentTalkerResolver.resolve(state, contacts, talkgroups)

        // The source takes the PRIVATE contact "Alice", not "Alice group", and counts as saved.
        assertEquals("Alice", identity.sourceName)
        assertTrue(identity.sourceSaved)
        assertEquals("Firmware 9", identity.destinationTalkgroupName)
        // A group call names a talkgroup destination and leaves the destination radio id null.
        assertNull(identity.destinationRadioId)
        // With no talkgroups given, the group contact "Local 9" names the destination.
        assertEquals("Local 9", CurrentTalkerResolver.resolve(state, contacts).destinationTalkgroupName)
    }

    @Test
    fun privateCallNamesTargetRadioAndUnknownSourceIsUnsaved() {
        val identity = CurrentTalkerResolver.resolve(
            RadioState(sourceId = 42, destinationId = 3_100_001, activeCallType = CallType.PRIVATE),
            contacts,
        )
        // Source 42 matches no contact, so there is no name and it isn't saved.
        assertNull(identity.sourceName)
        assertFalse(identity.sourceSaved)
        assertNull(identity.destinationTalkgroupId)
        // A private call has no talkgroup id, and its target radio is named from the PRIVATE
        // contact.
        assertEquals("Alice", identity.destinationRadioName)
    }
}
