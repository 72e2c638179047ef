/*
 * Holds one radio channel's full settings as an immutable value: shared frequency and power
 * fields, nullable DMR fields, analog tone and squelch fields, and string ids that point to other
 * profiles and lists.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

/**
 * As a data class, equals and copy cover every field, timestamps included, so two channels with
 * identical settings built at different moments compare unequal. Each timestamp default calls
 * Instant.now() on its own, so createdAt and updatedAt can differ slightly.
 */
data class RadioChannel(
    val id: String,
    val zoneId: String,
    val name: String,
    val position: Int,
    val mode: RadioMode,
    val rxFrequencyHz: Long,
    val txFrequencyHz: Long,
    val receiveOnly: Boolean = true,
    val bandwidth: Bandwidth = Bandwidth.NARROW_12_5_KHZ,
    val power: PowerLevel = PowerLevel.HIGH,
    // DMR
    val colorCode: Int? = null,
    val receiveTimeSlot: Int? = null,
    val transmitTimeSlot: Int? = null,
    val radioProfileId: String? = null,
    val contactId: String? = null,
    val rxGroupListId: String? = null,
    val callType: CallType? = null,
    val talkerAlias: String = "",
    val emergencyProfileId: String? = null,
    // Analog
    val analogRxTone: AnalogTone? = null,
    val analogTxTone: AnalogTone? = null,
    val analogSquelch: Int = 5,
    val analogMonitorEnabled: Boolean = false,
    // Feature references
    val scanListId: String? = null,
    val privacyProfileId: String? = null,
    // Behavior
    val admitCriteria: AdmitCriteria = AdmitCriteria.CHANNEL_FREE,
    val busyChannelLockout: Boolean = true,
    val timeoutSeconds: Int = 60,
    val timeoutPreAlertSeconds: Int = 5,
    // Channel mode
    val channelMode: ChannelMode = ChannelMode.DIRECT,
    // Logging
    val gpsLoggingEnabled: Boolean = false,
    val recordingEnabled: Boolean = false,
    // Favorite
    val favorite: Boolean = false,
    // Timestamps
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = Instant.now(),
)
