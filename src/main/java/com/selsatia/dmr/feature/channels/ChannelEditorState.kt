package com.selsatia.dmr.feature.channels

import com.selsatia.dmr.core.model.AdmitCriteria
import com.selsatia.dmr.core.model.AnalogTone
import com.selsatia.dmr.core.model.Bandwidth
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.ChannelMode
import com.selsatia.dmr.core.model.PowerLevel
import com.selsatia.dmr.core.model.RadioMode
import java.time.Instant
import java.util.UUID

/** Editable working state of a channel in the channel editor. */
data class ChannelEditorState(
    val id: String = UUID.randomUUID().toString(),
    val zoneId: String,
    val position: Int,
    val name: String = "",
    val mode: RadioMode = RadioMode.DMR_TIER_II,
    val rxFrequencyMhz: String = "",
    val txFrequencyMhz: String = "",
    val receiveOnly: Boolean = true,
    val bandwidth: Bandwidth = Bandwidth.NARROW_12_5_KHZ,
    val power: PowerLevel = PowerLevel.LOW,
    val admitCriteria: AdmitCriteria = AdmitCriteria.CHANNEL_FREE,
    val scanListId: String? = null,

    // Per-channel digital config.
    val colorCode: String = "1",
    val receiveTimeSlot: Int = 1,
    val transmitTimeSlot: Int = 1,
    val radioProfileId: String? = null,
    val contactId: String? = null,
    val rxGroupListId: String? = null,
    val callType: CallType = CallType.GROUP,
    val talkerAlias: String = "",
    val emergencyProfileId: String = "",

    // Per-channel analog FM config.
    val channelMode: ChannelMode = ChannelMode.DIRECT,
    val analogRxToneType: AnalogTone.Type = AnalogTone.Type.NONE,
    val analogRxToneValue: String = "",
    val analogTxToneType: AnalogTone.Type = AnalogTone.Type.NONE,
    val analogTxToneValue: String = "",
    val analogSquelch: Int = 5,
    val analogMonitorEnabled: Boolean = false,

    val timeoutSeconds: String = "60",
    val timeoutPreAlertSeconds: String = "5",
    val busyChannelLockout: Boolean = true,
    val gpsLogging: Boolean = false,
    val recording: Boolean = false,
    val privacyProfileId: String? = null,
    val favorite: Boolean = false,

    val createdAt: Instant = Instant.now(),
)
