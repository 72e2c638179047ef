/*
 * Converts between Room-style entity rows and domain models in both directions, one extension pair
 * per type. Most pairs copy fields positionally, so the argument order must match each
 * constructor's parameter order; swapping two fields of the same type would compile and silently
 * exchange their values. The contact, channel and radio-event mappers also apply defaults, reshape
 * analog tones and merge fields from a fallback source.
 */
package com.selsatia.dmr.core.database

import com.selsatia.dmr.core.model.AnalogTone
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.DiagnosticSnapshot
import com.selsatia.dmr.core.model.PrivacyProfile
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventTransport
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.Zone

/**
 * Positional copy: adding or reordering a field in either class needs the matching change in both
 * directions here.
 */
fun RadioProfileEntity.toModel(): RadioProfile = RadioProfile(id, name, radioId, callsign, defaultPower, defaultColorCode, defaultSlot, privacyProfileId, createdAt, updatedAt)

fun RadioProfile.toEntity(): RadioProfileEntity = RadioProfileEntity(id, name, radioId, callsign, defaultPower, defaultColorCode, defaultSlot, privacyProfileId, createdAt, updatedAt)

fun ZoneEntity.toModel(): Zone = Zone(id, name, position, defaultChannelId, createdAt, updatedAt)

fun Zone.toEntity(): ZoneEntity = ZoneEntity(id, name, position, defaultChannelId, createdAt, updatedAt)

/**
 * Rows with an empty allowed-call-type set are read back as allowing just the contact's own call
 * type, so the model never exposes an empty set.
 */
fun ContactEntity.toModel(): Contact = Contact(
    id = id,
    name = name,
    dmrId = dmrId,
    callType = callType,
    favorite = favorite,
    createdAt = createdAt,
    updatedAt = updatedAt,
    alias = alias,
    notes = notes,
    source = source,
    allowedCallTypes = allowedCallTypes.ifEmpty { setOf(callType) }
)

/**
 * With the addition below, a contact written through this path never stores an empty set, so the
 * empty-set fallback in the reverse mapper only covers rows stored some other way.
 */
fun Contact.toEntity(): ContactEntity = ContactEntity(
    id = id,
    name = name,
    dmrId = dmrId,
    callType = callType,
    favorite = favorite,
    createdAt = createdAt,
    updatedAt = updatedAt,
    alias = alias,
    notes = notes,
    source = source,
    // The contact's own call type is always stored as an allowed one
    allowedCallTypes = allowedCallTypes + callType
)

fun TalkgroupEntity.toModel(): Talkgroup = Talkgroup(id, talkgroupId, name, description, priority, emergencyPriority, allowedTransports, memberPolicy, privacyPolicy, scanEnabled, authorization, createdAt, updatedAt)

fun Talkgroup.toEntity(): TalkgroupEntity = TalkgroupEntity(id, talkgroupId, name, description, priority, emergencyPriority, allowedTransports, memberPolicy, privacyPolicy, scanEnabled, authorization, createdAt, updatedAt)

/**
 * An analog tone is rebuilt only when its type column is non-null; a stored value without a type
 * is dropped. valueOf throws on an unrecognised type name, and requireNotNull throws when a type
 * is present but its value is null.
 */
fun ChannelEntity.toModel(): RadioChannel = RadioChannel(id, zoneId, name, position, mode, rxFrequencyHz, txFrequencyHz, receiveOnly, bandwidth, power, colorCode, receiveTimeSlot, transmitTimeSlot, radioProfileId, contactId, rxGroupListId, callType, talkerAlias, emergencyProfileId, analogRxToneType?.let { AnalogTone(AnalogTone.Type.valueOf(it), requireNotNull(analogRxToneValue)) }, analogTxToneType?.let { AnalogTone(AnalogTone.Type.valueOf(it), requireNotNull(analogTxToneValue)) }, analogSquelch, analogMonitorEnabled, scanListId, privacyProfileId, admitCriteria, busyChannelLockout, timeoutSeconds, timeoutPreAlertSeconds, channelMode, gpsLoggingEnabled, recordingEnabled, favorite, createdAt, updatedAt)

/**
 * Each analog tone is flattened into two nullable columns, its enum name and its value, which is
 * the shape the reverse mapper expects.
 */
fun RadioChannel.toEntity(): ChannelEntity = ChannelEntity(id, zoneId, name, position, mode, rxFrequencyHz, txFrequencyHz, receiveOnly, bandwidth, power, colorCode, receiveTimeSlot, transmitTimeSlot, radioProfileId, contactId, rxGroupListId, callType, talkerAlias, emergencyProfileId, analogRxTone?.type?.name, analogRxTone?.value, analogTxTone?.type?.name, analogTxTone?.value, analogSquelch, analogMonitorEnabled, scanListId, privacyProfileId, admitCriteria, busyChannelLockout, timeoutSeconds, timeoutPreAlertSeconds, channelMode, gpsLoggingEnabled, recordingEnabled, favorite, createdAt, updatedAt)

fun RxGroupListEntity.toModel(): RxGroupList = RxGroupList(id, name, contactIds)

fun RxGroupList.toEntity(): RxGroupListEntity = RxGroupListEntity(id, name, contactIds)

/**
 * Positional copy; the two priority channel ids and the hold time keep their order between the
 * entity and the model.
 */
fun ScanListEntity.toModel(): ScanList = ScanList(id, name, channelIds, priorityOneChannelId, priorityTwoChannelId, holdTimeMs, resumeMode, talkbackEnabled)

fun ScanList.toEntity(): ScanListEntity = ScanListEntity(id, name, channelIds, priorityOneChannelId, priorityTwoChannelId, holdTimeMs, resumeMode, talkbackEnabled)

fun PrivacyProfileEntity.toModel(): PrivacyProfile = PrivacyProfile(id, name, algorithm, keyId, keySlot, encryptedKeyBlob, interopStatus, verifiedMotorolaModels, verifiedModuleFirmware, verifiedAppVersion, verifiedAt, rotationAt)

fun PrivacyProfile.toEntity(): PrivacyProfileEntity = PrivacyProfileEntity(id, name, algorithm, keyId, keySlot, encryptedKeyBlob, interopStatus, verifiedMotorolaModels, verifiedModuleFirmware, verifiedAppVersion, verifiedAt, rotationAt)

/**
 * Event type and transport are stored as enum names, so valueOf throws on a row whose name no
 * longer matches a constant. The rssi and ber columns map to rssiDbm and berPercent, and no
 * analyzer sample is passed to the model.
 */
fun RadioEventEntity.toModel(): RadioEvent = RadioEvent(
    type = RadioEventType.valueOf(eventType),
    eventId = id,
    timestamp = timestamp,
    channelId = channelId,
    sourceId = sourceId,
    resolvedSourceName = resolvedSourceName,
    sourceWasSaved = sourceWasSaved,
    transport = RadioEventTransport.valueOf(transport),
    targetId = targetId,
    callType = callType,
    talkgroup = talkgroup,
    slot = slot,
    colorCode = colorCode,
    rssiDbm = rssi,
    berPercent = ber,
    durationMs = durationMs,
    privacyDetected = privacyDetected,
    relayRegion = relayRegion,
    hopCount = hopCount
)

/**
 * The caller's id is used only when the event has no eventId. Each metric prefers the event's own
 * value and falls back to the analyzer sample's; for example, with rssiDbm null and a sample
 * reading of -90, the stored rssi is -90. If both are null the column is null, except
 * privacyDetected, which falls back to false.
 */
fun RadioEvent.toEntity(id: String): RadioEventEntity = RadioEventEntity(
    id = eventId ?: id,
    timestamp = timestamp,
    channelId = channelId,
    eventType = type.name,
    sourceId = sourceId ?: analyzerSample?.sourceId,
    resolvedSourceName = resolvedSourceName,
    sourceWasSaved = sourceWasSaved,
    transport = transport.name,
    targetId = targetId,
    callType = callType ?: analyzerSample?.callType,
    talkgroup = talkgroup ?: analyzerSample?.talkgroup,
    slot = slot ?: analyzerSample?.activeSlot,
    colorCode = colorCode ?: analyzerSample?.colorCode,
    rssi = rssiDbm ?: analyzerSample?.rssiDbm,
    ber = berPercent ?: analyzerSample?.berPercent,
    durationMs = durationMs,
    privacyDetected = privacyDetected ?: analyzerSample?.privacyDetected ?: false,
    relayRegion = relayRegion,
    hopCount = hopCount
)

/**
 * Positional copy from columns named temperature, battery, rssi and ber.
 */
fun DiagnosticSnapshotEntity.toModel(): DiagnosticSnapshot = DiagnosticSnapshot(id, timestamp, moduleState, firmwareVersion, temperature, battery, rssi, ber, lastErrorCode, lastErrorMessage)

/**
 * The model's temperatureCelsius, batteryPercent, rssiDbm and berPercent go into those
 * shorter-named columns, in this order.
 */
fun DiagnosticSnapshot.toEntity(): DiagnosticSnapshotEntity = DiagnosticSnapshotEntity(id, timestamp, moduleState, firmwareVersion, temperatureCelsius, batteryPercent, rssiDbm, berPercent, lastErrorCode, lastErrorMessage)
