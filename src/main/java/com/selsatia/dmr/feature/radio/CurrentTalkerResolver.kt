/*
 * Matches the radio's current source and destination ids against saved contacts and firmware
 * talkgroups to build a CurrentTalkerIdentity. Group calls fill only the talkgroup destination
 * fields, and private calls fill only the destination radio fields. With any other call type, or a
 * null one, both destination pairs stay null.
 */
package com.selsatia.dmr.feature.radio

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.model.Talkgroup

object CurrentTalkerResolver {
    fun resolve(
        radioState: RadioState,
        contacts: List<Contact>,
        talkgroups: List<Talkgroup> = emptyList(),
    ): CurrentTalkerIdentity {
        // Only a PRIVATE contact with the same DMR id counts, so a GROUP contact sharing that id
        // is ignored; with no match, sourceSaved is false.
        val source = radioState.sourceId?.let { sourceId ->
            contacts.firstOrNull { it.dmrId == sourceId && it.callType == CallType.PRIVATE }
        }
        // The contact-list match serves only as a fallback name when the firmware talkgroup gives
        // none.
        val destinationTalkgroup = radioState.destinationId
            ?.takeIf { radioState.activeCallType == CallType.GROUP }
            ?.let { destinationId ->
                contacts.firstOrNull { it.dmrId == destinationId && it.callType == CallType.GROUP }
            }
        val firmwareTalkgroup = radioState.destinationId
            ?.takeIf { radioState.activeCallType == CallType.GROUP }
            ?.let { destinationId ->
                talkgroups.firstOrNull { it.talkgroupId == destinationId }
            }
        // A private-call destination is looked up only among PRIVATE contacts.
        val destinationRadio = radioState.destinationId
            ?.takeIf { radioState.activeCallType == CallType.PRIVATE }
            ?.let { destinationId ->
                contacts.firstOrNull { it.dmrId == destinationId && it.callType == CallType.PRIVATE }
            }
        return CurrentTalkerIdentity(
            sourceRadioId = radioState.sourceId,
            sourceName = source?.name,
            sourceSaved = source != null,
            callType = radioState.activeCallType,
            destinationTalkgroupId = radioState.destinationId.takeIf { radioState.activeCallType == CallType.GROUP },
            destinationTalkgroupName = firmwareTalkgroup?.name ?: destinationTalkgroup?.name,
            destinationRadioId = radioState.destinationId.takeIf { radioState.activeCallType == CallType.PRIVATE },
            destinationRadioName = destinationRadio?.name,
        )
    }
}
