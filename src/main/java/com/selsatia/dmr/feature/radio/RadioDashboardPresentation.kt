/*
 * Turns RadioDashboardUiState into small presentation values, using only the data passed in. They
 * are meant to be computed in order: pendingCj1Channel feeds compactCj1Channel, which feeds
 * compactCj1Operation. The operation, the current talker and the pending channel then combine in
 * radioLiveStatus. Each function builds display text, using "--" or a similar placeholder for
 * missing readings.
 */
package com.selsatia.dmr.feature.radio

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.OperationState
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.ui.ProfessionalRadioTone
import com.selsatia.dmr.core.ui.formatFrequency

// The radio home's state in the compact CJ-1 presentation classes that RadioDashboardScreen draws.

/** A pending channel is still applying while the CJ-1 reports another channel. */
internal fun RadioDashboardUiState.pendingCj1Channel(): PendingCj1ChannelPresentation? =
    pendingChannelName?.let { PendingCj1ChannelPresentation(it, applyingToCj1 = pendingChannelId != radioState.currentChannel?.id) }

/**
 * The name comes from the channel the radio reports, then the pending name, then "No channel".
 * Without a pending channel, applyingToCj1 is false.
 */
internal fun RadioDashboardUiState.compactCj1Channel(pending: PendingCj1ChannelPresentation?) = CompactCj1ChannelPresentation(
    zoneName = zoneName,
    channelName = radioState.currentChannel?.name ?: pending?.channelName ?: "No channel",
    applyingToCj1 = pending?.applyingToCj1 == true,
    operation = radioState.operation,
)

/** The link state until the radio is connected; then APPLYING while a channel programs, else the operation. */
internal fun compactCj1Operation(connection: ConnectionState, channel: CompactCj1ChannelPresentation) = when {
    // Order matters: CONNECTING and INITIALIZING count as applying, and any other non-connected
    // state is a fault. For example, DISCONNECTED gives label "DISCONNECTED" with tone FAULT.
    connection == ConnectionState.CONNECTING || connection == ConnectionState.INITIALIZING ->
        CompactCj1OperationPresentation(connection.name, CompactCj1OperationTone.APPLYING)
    connection != ConnectionState.CONNECTED -> CompactCj1OperationPresentation(connection.name, CompactCj1OperationTone.FAULT)
    channel.applyingToCj1 -> CompactCj1OperationPresentation("APPLYING", CompactCj1OperationTone.APPLYING)
    else -> CompactCj1OperationPresentation(channel.operation.name, when (channel.operation) {
        // When connected and not applying, the label is the operation's enum name, and the tone is
        // chosen per operation.
        OperationState.IDLE -> CompactCj1OperationTone.READY
        OperationState.RECEIVING -> CompactCj1OperationTone.RECEIVE
        OperationState.SCANNING -> CompactCj1OperationTone.SCAN
        OperationState.TRANSMITTING -> CompactCj1OperationTone.TRANSMIT
        OperationState.ERROR -> CompactCj1OperationTone.FAULT
    })
}

/**
 * Every tone maps one to one, except SCAN, which is drawn with the PRIMARY tone.
 */
internal fun CompactCj1OperationTone.professionalTone(): ProfessionalRadioTone = when (this) {
    CompactCj1OperationTone.READY -> ProfessionalRadioTone.READY
    CompactCj1OperationTone.RECEIVE -> ProfessionalRadioTone.RECEIVE
    CompactCj1OperationTone.TRANSMIT -> ProfessionalRadioTone.TRANSMIT
    CompactCj1OperationTone.SCAN -> ProfessionalRadioTone.PRIMARY
    CompactCj1OperationTone.APPLYING -> ProfessionalRadioTone.WARNING
    CompactCj1OperationTone.FAULT -> ProfessionalRadioTone.FAULT
}

/** Who is heard: names as CurrentTalkerResolver gave them, a private call's destination being a radio, a group call's a talkgroup. */
internal fun RadioDashboardUiState.compactCj1CurrentTalker(): CompactCj1CurrentTalkerPresentation? {
    // Without a source radio id there is no talker, and the dashboard shows no talker at all.
    val sourceId = currentSourceRadioId ?: return null
    val private = radioState.activeCallType == CallType.PRIVATE
    val destinationName = if (private) currentDestinationRadioName else currentDestinationName
    // For a private call to radio 1234 this gives "ID 1234", and for a group call to talkgroup 91
    // it gives "TG 91". The summary joins name and label with " · ", and falls back to "--" when
    // both are missing.
    val destinationIdLabel = (if (private) currentDestinationRadioId else currentDestinationId)?.let { if (private) "ID $it" else "TG $it" }
    return CompactCj1CurrentTalkerPresentation(
        sourceIdentityLabel = currentSourceName ?: "ID $sourceId",
        sourceRadioIdLabel = "ID $sourceId",
        sourceSaved = currentSourceSaved,
        callTypeLabel = radioState.activeCallType?.name ?: "CALL",
        destinationName = destinationName,
        destinationIdLabel = destinationIdLabel,
        destinationSummary = listOfNotNull(destinationName, destinationIdLabel).joinToString(" · ").ifEmpty { "--" },
    )
}

internal fun radioLiveStatus(
    operation: CompactCj1OperationPresentation,
    talker: CompactCj1CurrentTalkerPresentation?,
    pending: PendingCj1ChannelPresentation?,
) = RadioLiveStatusPresentation(
    label = operation.label,
    detail = when {
        // A talker takes precedence over a pending channel, for example "ID 3100001 → GROUP Local
        // · TG 91".
        talker != null -> "${talker.sourceIdentityLabel} → ${talker.callTypeLabel} ${talker.destinationSummary}"
        pending != null -> "Pending: ${pending.channelName}"
        else -> "No activity"
    },
    tone = operation.tone,
)

/**
 * A saved source gets no action. The numeric sourceId is passed separately because the
 * presentation holds only the text label.
 */
internal fun CompactCj1CurrentTalkerPresentation.contactAction(sourceId: Int): CompactCj1ContactActionPresentation? =
    if (sourceSaved) null else CompactCj1ContactActionPresentation("ADD TO CONTACTS", "Add $sourceRadioIdLabel to contacts", sourceId)

/**
 * When the CJ-1 coordinator is not selected, the label turns into an action to return to it.
 */
internal fun RadioDashboardUiState.compactCj1Transport() = CompactCj1TransportPresentation(
    label = if (cj1CoordinatorSelected) "CJ-1 RF" else "RETURN TO CJ-1 RF",
    contentDescription = if (cj1CoordinatorSelected) "CJ-1 RF selected" else "Return to CJ-1 RF",
    rfSelected = cj1CoordinatorSelected,
)

/**
 * A verified reading of -90 shows "-90 dBm" under "RSSI". An unverified one shows "-90" under
 * "SIG".
 */
internal fun RadioDashboardUiState.compactCj1Status() = CompactCj1StatusPresentation(
    // Until the CJ-1 reading is verified as calibrated dBm it is a relative signal value.
    signalLabel = if (capabilities.rssiDbmVerified) "RSSI" else "SIG",
    signalValue = radioState.rssiDbm?.let { if (capabilities.rssiDbmVerified) "$it dBm" else "$it" } ?: "--",
    batteryValue = radioState.batteryPercent?.let { "$it%" } ?: "--",
    scanValue = if (scanEnabled) "ON" else "OFF",
)

/**
 * With no current channel, both frequencies and the mode line show "--".
 */
internal fun RadioDashboardUiState.compactCj1Technical(): CompactCj1TechnicalPresentation {
    val channel = radioState.currentChannel
    val frequency = CompactCj1FrequencyPresentation(
        receiveFrequency = channel?.let { formatFrequency(it.rxFrequencyHz) } ?: "--",
        transmitFrequency = channel?.let { if (it.receiveOnly) "RX ONLY" else formatFrequency(it.txFrequencyHz) } ?: "--",
    )
    return CompactCj1TechnicalPresentation(
        receiveFrequency = frequency.receiveFrequency,
        transmitFrequency = frequency.transmitFrequency,
        modeLine = when (channel?.mode) {
            null -> "--"
            RadioMode.ANALOG_FM -> "FM"
            // A DMR channel with colour code 1 and slot 2 shows "CC1 TS2". Either missing value
            // shows as "-".
            RadioMode.DMR_TIER_II -> "CC${channel.colorCode ?: "-"} TS${channel.transmitTimeSlot ?: "-"}"
        },
        destinationLine = contactDmrId?.let { "$contactName · $it" } ?: contactName,
        privacyActive = privacyActive,
    )
}
