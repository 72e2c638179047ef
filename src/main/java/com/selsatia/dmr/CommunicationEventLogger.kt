/*
 * Stores engine communication events as radio events in the model's repository, as a flow
 * collector. An event is dropped if it came over CJ1 RF, if local persistence is suspended, if the
 * persistence gate is off or if the policy is DISABLED. Otherwise it is mapped to a RadioEvent and
 * logged with an expiresAt derived from the policy.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventTransport
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationTransport
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CommunicationEventLogger(
    private val model: AppViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<CommunicationEvent> {
    override suspend fun emit(value: CommunicationEvent) {
        if (value.transport == CommunicationTransport.CJ1_RF) return
        // The policy is read once, so the gate check and the expiresAt use the same value.
        val policy = model.metadataRetentionPolicy.value
        if (model.localPersistenceSuspended.get() ||
            !model.metadataPersistenceGate.isEnabled() ||
            policy == MetadataRetentionPolicy.DISABLED
        ) {
            return
        }
        val radioEvent = value.toRadioEvent() ?: return
        // A throw from the repository write is caught and dropped, so it does not end collection
        // of later events.
        scope.runCatching {
            // A null retentionDays leaves expiresAt null; with 30 days it is now minus 2,592,000
            // seconds.
            val expiresAt = policy.retentionDays?.let { Instant.now().minusSeconds(it * 86_400L) }
            model.repository.log(radioEvent, expiresAt)
        }
    }
}

/** The radio event a non-RF engine event is logged as; floor, route and gateway changes are not logged. */
private fun CommunicationEvent.toRadioEvent(): RadioEvent? {
    // With no else branch, the when must cover every engine type, so a new one fails to compile
    // until it is placed here.
    val radioType = when (type) {
        CommunicationEventType.CONNECTED -> RadioEventType.CONNECTED
        CommunicationEventType.DISCONNECTED -> RadioEventType.DISCONNECTED
        CommunicationEventType.RECEIVE_STARTED -> RadioEventType.RX_STARTED
        CommunicationEventType.RECEIVE_ENDED -> RadioEventType.RX_ENDED
        CommunicationEventType.TRANSMIT_STARTED -> RadioEventType.TX_STARTED
        CommunicationEventType.TRANSMIT_ENDED -> RadioEventType.TX_ENDED
        CommunicationEventType.TRANSMIT_TIMEOUT_WARNING -> RadioEventType.TX_TIMEOUT_WARNING
        CommunicationEventType.TRANSMIT_TIMEOUT -> RadioEventType.TX_TIMEOUT
        CommunicationEventType.SCAN_STARTED -> RadioEventType.SCAN_STARTED
        CommunicationEventType.SCAN_STOPPED -> RadioEventType.SCAN_STOPPED
        CommunicationEventType.CHANNEL_CHANGED -> RadioEventType.CHANNEL_CHANGED
        CommunicationEventType.EMERGENCY -> RadioEventType.EMERGENCY
        CommunicationEventType.FAULT -> RadioEventType.FAULT
        CommunicationEventType.FLOOR_GRANTED,
        CommunicationEventType.FLOOR_DENIED,
        CommunicationEventType.ROUTE_CHANGED,
        CommunicationEventType.GATEWAY_CHANGED -> return null
    }
    // Transport and call type map by enum name, so valueOf throws if a radio enum lacks that name;
    // the target takes the talkgroup before the radio ID.
    return RadioEvent(
        type = radioType,
        timestamp = timestamp,
        channelId = channelId,
        sourceId = sourceRadioId,
        transport = RadioEventTransport.valueOf(transport.name),
        targetId = destinationTalkgroupId ?: destinationRadioId,
        callType = callType?.let { CallType.valueOf(it.name) },
        message = detailCode,
        talkgroup = destinationTalkgroupId,
        slot = slot,
    )
}
