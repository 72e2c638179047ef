/*
 * Converts a codeplug to and from a versioned JSON exchange document and rigorously validates
 * anything it reads back. Encoding writes the profile, zones, channels, contacts, RX groups, scan
 * lists and privacy metadata, and always declares that no privacy keys are present. Decoding first
 * checks the format, key flag and schema version, then parses each section with strict typed field
 * readers. It then checks unique IDs, cross-references and per-item validation, and returns a
 * codeplug stamped with the current schema version. The channel parser needs the already-parsed
 * profile ID to upgrade older schemas, so profiles must be parsed before channels.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.AdmitCriteria
import com.selsatia.dmr.core.model.AnalogTone
import com.selsatia.dmr.core.model.Bandwidth
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.ChannelMode
import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.ContactSource
import com.selsatia.dmr.core.model.InteropStatus
import com.selsatia.dmr.core.model.PowerLevel
import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.model.PrivacyProfile
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.model.ResumeMode
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.model.Zone
import com.selsatia.dmr.radio.cj1.Cj1RadioController
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Versioned exchange codec for Link'd DMR codeplugs.
 * Privacy keys are never exported.
 */
object CodeplugJsonCodec {
    const val MIME_TYPE = "application/vnd.linkd.codeplug+json"
    const val FILE_EXTENSION = ".linkd.json"
    /**
     * Written by encode and stamped on every decoded codeplug, so accepted older files come back
     * upgraded to this version.
     */
    const val CURRENT_SCHEMA_VERSION = 4
    /**
     * Schema 1 stored one shared "timeSlot" per channel instead of separate receive and transmit
     * slots.
     */
    private const val LEGACY_SCHEMA_VERSION = 1
    /**
     * Upper bound on the length of every JSON array read through array().
     */
    private const val MAX_ITEMS = 10_000
    /**
     * Accepts only an optional minus sign followed by digits, so text such as "5.0" or "1E3" fails
     * to match.
     */
    private val INTEGER_TEXT = "-?[0-9]+".toRegex()

    /**
     * Throws IllegalArgumentException if any channel names a different radio profile; channels
     * whose profile reference is null are skipped by mapNotNull and always pass. Returns the
     * document pretty-printed with a two-space indent.
     */
    fun encode(codeplug: Codeplug): String {
        require(codeplug.channels.mapNotNull { it.radioProfileId }.all { it == codeplug.profile.id }) {
            "Every channel radio-profile reference must match the exported radio profile."
        }
        return JSONObject()
            .put("format", "linkd-dmr-codeplug")
            .put("schemaVersion", CURRENT_SCHEMA_VERSION)
            .put("exportedAt", codeplug.exportedAt.toString())
            .put("containsPrivacyKeys", false)
            .put("profile", codeplug.profile.toJson())
            .put("zones", JSONArray(codeplug.zones.map { it.toJson() }))
            .put("channels", JSONArray(codeplug.channels.map { it.toJson() }))
            .put("contacts", JSONArray(codeplug.contacts.map { it.toJson() }))
            .put("rxGroupLists", JSONArray(codeplug.rxGroupLists.map { it.toJson() }))
            .put("scanLists", JSONArray(codeplug.scanLists.map { it.toJson() }))
            .put("privacyProfileMetadata", JSONArray(codeplug.privacyProfileMetadata.map { it.toMetadataJson() }))
            .toString(2)
    }

    /**
     * Returns only the codeplug and discards the count of removed privacy assignments.
     */
    fun decode(text: String): Codeplug = decodeForImport(text).codeplug

    /**
     * Every check below throws IllegalArgumentException (or a JSON parsing exception) on its first
     * failure, so callers see one problem at a time rather than a full list.
     */
    fun decodeForImport(text: String): ParsedCodeplugImport {
        // Counts characters in the string, not encoded bytes.
        require(text.length <= 5_000_000) { "Codeplug file is larger than 5 MB." }
        val root = JSONObject(text)
        require(root.getString("format") == "linkd-dmr-codeplug") { "This is not a Link'd DMR codeplug." }
        // A missing or null flag counts as false, but a non-boolean value is rejected by
        // booleanOrDefault.
        require(root.booleanOrDefault("containsPrivacyKeys", false) == false) { "Codeplugs containing privacy keys are not accepted." }
        val schemaVersion = root.requiredInt("schemaVersion")
        require(schemaVersion in LEGACY_SCHEMA_VERSION..CURRENT_SCHEMA_VERSION) {
            "Unsupported codeplug schema version: $schemaVersion."
        }
        val profileJson = root.getJSONObject("profile")
        val channelsJson = root.array("channels")
        // Privacy profile references are dropped on import; count them for the caller.
        val skippedKeyCount = listOfNotNull(profileJson.stringOrNull("privacyProfileId")).size +
            (0 until channelsJson.length()).count { channelsJson.getJSONObject(it).stringOrNull("privacyProfileId") != null }
        // The profile is parsed before channels because toChannel uses its ID to fill in
        // radio-profile references for schemas older than 4.
        val profile = profileJson.toRadioProfile()
        val zones = root.array("zones").mapObjects { it.toZone() }
        val contacts = root.array("contacts").mapObjects { it.toContact() }
        val rxGroups = root.array("rxGroupLists").mapObjects { it.toRxGroup() }
        val scanLists = root.array("scanLists").mapObjects { it.toScanList() }
        val channels = channelsJson.mapObjects { it.toChannel(schemaVersion, profile.id) }
        // This section is optional and yields an empty list when absent; every other section goes
        // through array() and must be present.
        val privacyMetadata = root.optJSONArray("privacyProfileMetadata")
            ?.mapObjects { it.toPrivacyMetadata() } ?: emptyList()
        require(zones.isNotEmpty()) { "A codeplug must contain at least one zone." }
        // IDs are compared after requiredId has trimmed them.
        requireUnique("zone", zones.map { it.id })
        requireUnique("channel", channels.map { it.id })
        requireUnique("contact", contacts.map { it.id })
        requireUnique("scan list", scanLists.map { it.id })
        requireUnique("RX group", rxGroups.map { it.id })
        requireUnique("privacy profile metadata", privacyMetadata.map { it.id })
        val zoneIds = zones.mapTo(HashSet(), Zone::id)
        val contactIds = contacts.mapTo(HashSet(), Contact::id)
        val channelIds = channels.mapTo(HashSet(), RadioChannel::id)
        val rxGroupIds = rxGroups.mapTo(HashSet(), RxGroupList::id)
        val scanListIds = scanLists.mapTo(HashSet(), ScanList::id)
        val contactsById = contacts.associateBy(Contact::id)
        val scanListsById = scanLists.associateBy(ScanList::id)
        // Contacts may share a DMR ID only with different call types; for example, a group and a
        // private contact with ID 100 pass, but two group contacts with ID 100 fail.
        require(contacts.groupBy { it.callType to it.dmrId }.none { it.value.size > 1 }) {
            "Duplicate contact DMR ID and call-type pairs are not allowed."
        }
        // Positions only need to be unique within one zone, so two different zones may each have a
        // channel at position 1.
        require(channels.groupBy { it.zoneId to it.position }.none { it.value.size > 1 }) {
            "Duplicate channel positions inside a zone are not allowed."
        }
        require(zones.map(Zone::position).distinct().size == zones.size) {
            "Duplicate zone positions are not allowed."
        }
        channels.forEach { channel ->
            require(channel.zoneId in zoneIds) { "Channel '${channel.name}' refers to a missing zone." }
            require(channel.contactId == null || channel.contactId in contactIds) { "Channel '${channel.name}' refers to a missing contact." }
            require(channel.radioProfileId == null || channel.radioProfileId == profile.id) { "Channel '${channel.name}' refers to a missing radio profile." }
            // Digital channels must point at a real contact whose call type equals the channel's
            // call type; analog channels skip this check.
            if (channel.mode == RadioMode.DMR_TIER_II) {
                val transmitContact = channel.contactId?.let(contactsById::get)
                requireNotNull(transmitContact) { "DMR channel '${channel.name}' requires an existing transmit contact." }
                require(transmitContact.callType == channel.callType) { "DMR channel '${channel.name}' contact type does not match its call type." }
            }
            require(channel.rxGroupListId == null || channel.rxGroupListId in rxGroupIds) { "Channel '${channel.name}' refers to a missing RX group." }
            channel.scanListId?.let { scanListId ->
                require(scanListId in scanListIds) { "Channel '${channel.name}' refers to a missing scan list." }
                // The scan list was confirmed to exist one line above, so requireNotNull cannot
                // fail here. This check makes the reference two-way: a channel may only select a
                // list that lists it back.
                require(channel.id in requireNotNull(scanListsById[scanListId]).channelIds) {
                    "Channel '${channel.name}' selects a scan list that does not contain it."
                }
            }
            // Both flags must be false even though toChannel reads them from the file, so a file
            // that sets either one is rejected here.
            require(!channel.gpsLoggingEnabled && !channel.recordingEnabled) {
                "Channel '${channel.name}' enables an unavailable recording or GPS feature."
            }
            // Validated against the controller's public API capabilities, so a channel that is
            // well-formed but unsupported by that controller is still rejected.
            val channelResult = RadioValidation.channel(channel, Cj1RadioController.publicApiCapabilities)
            require(channelResult.isValid) {
                "Invalid channel '${channel.name}': ${channelResult.issues.joinToString { it.message }}"
            }
        }
        contacts.forEach { contact ->
            val result = RadioValidation.contact(contact)
            require(result.isValid) {
                "Invalid contact '${contact.name}': ${result.issues.joinToString { it.message }}"
            }
        }
        // Only group-call contacts are passed to RX group validation as permitted members.
        val transmittableGroupIds = contacts.filter { it.callType == CallType.GROUP }.mapTo(HashSet(), Contact::id)
        rxGroups.forEach { group ->
            val result = RadioValidation.rxGroup(group, transmittableGroupIds)
            require(result.isValid) {
                "Invalid RX group '${group.name}': ${result.issues.joinToString { it.message }}"
            }
        }
        scanLists.forEach { list ->
            val result = RadioValidation.scanList(list, channelIds)
            require(result.isValid) {
                "Invalid scan list '${list.name}': ${result.issues.joinToString { it.message }}"
            }
        }
        zones.forEach { zone ->
            val result = RadioValidation.zone(zone)
            require(result.isValid) {
                "Invalid zone '${zone.name}': ${result.issues.joinToString { it.message }}"
            }
            // A zone's default channel must exist and must belong to that same zone.
            zone.defaultChannelId?.let { defaultId ->
                require(channels.any { it.id == defaultId && it.zoneId == zone.id }) {
                    "Zone '${zone.name}' refers to a missing or foreign default channel."
                }
            }
        }
        // A missing or blank timestamp falls back to the current time, while malformed text makes
        // Instant.parse throw.
        val exportedAt = root.optString("exportedAt").takeIf(String::isNotBlank)?.let(Instant::parse) ?: Instant.now()
        return ParsedCodeplugImport(
            codeplug = Codeplug(
                schemaVersion = CURRENT_SCHEMA_VERSION,
                profile = profile,
                zones = zones,
                channels = channels,
                contacts = contacts,
                rxGroupLists = rxGroups,
                scanLists = scanLists,
                privacyProfileMetadata = privacyMetadata,
                exportedAt = exportedAt
            ),
            incomingPrivacyAssignmentsRemoved = skippedKeyCount
        )
    }

    /**
     * The profile's privacy reference is written out, but toRadioProfile discards it and
     * decodeForImport counts it as removed.
     */
    private fun RadioProfile.toJson() = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("radioId", radioId)
        .put("callsign", callsign)
        .put("defaultPower", defaultPower.name)
        .put("defaultColorCode", defaultColorCode)
        .put("defaultSlot", defaultSlot)
        .putNullable("privacyProfileId", privacyProfileId)
        .put("createdAt", createdAt.toString())
        .put("updatedAt", updatedAt.toString())

    /**
     * The privacy reference is always cleared, and the profile is validated as soon as it is
     * built, before any other section is parsed.
     */
    private fun JSONObject.toRadioProfile() = RadioProfile(
        id = requiredId("profile"),
        name = requiredName(),
        radioId = requiredInt("radioId"),
        callsign = optString("callsign"),
        defaultPower = enumValue(getString("defaultPower")),
        defaultColorCode = requiredInt("defaultColorCode"),
        defaultSlot = requiredInt("defaultSlot"),
        privacyProfileId = null,
        createdAt = instant("createdAt"),
        updatedAt = instant("updatedAt")
    ).also { require(RadioValidation.radioProfile(it).isValid) { "The radio profile is invalid." } }

    private fun Zone.toJson() = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("position", position)
        .putNullable("defaultChannelId", defaultChannelId)
        .put("createdAt", createdAt.toString())
        .put("updatedAt", updatedAt.toString())

    private fun JSONObject.toZone() = Zone(
        id = requiredId("zone"),
        name = requiredName(),
        position = requiredInt("position"),
        defaultChannelId = stringOrNull("defaultChannelId"),
        createdAt = instant("createdAt"),
        updatedAt = instant("updatedAt")
    )

    /**
     * Written in enum declaration order, and the contact's own call type is always included.
     */
    private fun Contact.toJson() = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("dmrId", dmrId)
        .put("callType", callType.name)
        .put("favorite", favorite)
        .put("alias", alias)
        .put("notes", notes)
        .put("source", source.name)
        .put("allowedCallTypes", JSONArray(CallType.entries.filter { it in allowedCallTypes + callType }.map(CallType::name)))
        .put("createdAt", createdAt.toString())
        .put("updatedAt", updatedAt.toString())

    /**
     * When allowedCallTypes is absent or null, the set holds only the contact's call type.
     * Repeated names are rejected before mapping, and the LinkedHashSet keeps the file's order.
     */
    private fun JSONObject.toContact(): Contact {
        val type = enumValue<CallType>(getString("callType"))
        val allowed = if (has("allowedCallTypes") && !isNull("allowedCallTypes")) {
            val values = array("allowedCallTypes").mapStrings()
            require(values.size == values.distinct().size) { "A contact cannot repeat an allowed call type." }
            values.mapTo(LinkedHashSet()) { enumValue<CallType>(it) }
        } else setOf(type)
        return Contact(
            id = requiredId("contact"),
            name = requiredName(),
            dmrId = requiredInt("dmrId"),
            callType = type,
            favorite = booleanOrDefault("favorite", false),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            alias = stringOrEmpty("alias"),
            notes = stringOrEmpty("notes"),
            source = stringOrNull("source")?.let { enumValue<ContactSource>(it) } ?: ContactSource.LOCAL,
            allowedCallTypes = allowed
        )
    }

    /**
     * GPS logging and recording are always written as false whatever the channel holds, matching
     * the import rule that rejects either one being true.
     */
    private fun RadioChannel.toJson() = JSONObject().apply {
        put("id", id); put("zoneId", zoneId); put("name", name); put("position", position)
        put("mode", mode.name); put("rxFrequencyHz", rxFrequencyHz); put("txFrequencyHz", txFrequencyHz)
        put("receiveOnly", receiveOnly); put("bandwidth", bandwidth.name); put("power", power.name)
        putNullable("colorCode", colorCode); putNullable("receiveTimeSlot", receiveTimeSlot)
        putNullable("transmitTimeSlot", transmitTimeSlot); putNullable("radioProfileId", radioProfileId)
        putNullable("contactId", contactId); putNullable("rxGroupListId", rxGroupListId); putNullable("callType", callType?.name)
        put("talkerAlias", talkerAlias); putNullable("emergencyProfileId", emergencyProfileId)
        putNullable("analogRxTone", analogRxTone?.toJson()); putNullable("analogTxTone", analogTxTone?.toJson())
        put("analogSquelch", analogSquelch); put("analogMonitorEnabled", analogMonitorEnabled)
        putNullable("scanListId", scanListId); putNullable("privacyProfileId", privacyProfileId)
        put("admitCriteria", admitCriteria.name); put("busyChannelLockout", busyChannelLockout)
        put("timeoutSeconds", timeoutSeconds); put("timeoutPreAlertSeconds", timeoutPreAlertSeconds)
        put("channelMode", channelMode.name); put("gpsLoggingEnabled", false); put("recordingEnabled", false)
        put("favorite", favorite); put("createdAt", createdAt.toString()); put("updatedAt", updatedAt.toString())
    }

    /**
     * Defaults apply when optional keys are absent: receive-only true, narrow bandwidth, high
     * power, squelch 5, busy-channel lockout on, 60-second timeout with a 5-second pre-alert,
     * channel-free admit and direct mode.
     */
    private fun JSONObject.toChannel(
        schemaVersion: Int,
        legacyRadioProfileId: String
    ): RadioChannel {
        val mode = enumValue<RadioMode>(getString("mode"))
        // For example, a schema 1 channel with "timeSlot": 2 gets receive and transmit slots of 2.
        // Schemas 2 and later read the two separate keys.
        val (receiveSlot, transmitSlot) = if (schemaVersion == LEGACY_SCHEMA_VERSION) {
            intOrNull("timeSlot").let { it to it }
        } else intOrNull("receiveTimeSlot") to intOrNull("transmitTimeSlot")
        return RadioChannel(
            id = requiredId("channel"), zoneId = getString("zoneId"), name = requiredName(),
            position = requiredInt("position"), mode = mode,
            rxFrequencyHz = requiredLong("rxFrequencyHz"), txFrequencyHz = requiredLong("txFrequencyHz"),
            receiveOnly = booleanOrDefault("receiveOnly", true),
            bandwidth = enumValue(optString("bandwidth", Bandwidth.NARROW_12_5_KHZ.name)),
            power = enumValue(optString("power", PowerLevel.HIGH.name)), colorCode = intOrNull("colorCode"),
            receiveTimeSlot = receiveSlot, transmitTimeSlot = transmitSlot,
            radioProfileId = if (schemaVersion < 4) {
                // Schemas before 4 had no per-channel reference, so only digital channels are
                // linked to the imported profile and analog channels get null.
                if (mode == RadioMode.DMR_TIER_II) legacyRadioProfileId else null
            } else {
                stringOrNull("radioProfileId")
            },
            contactId = stringOrNull("contactId"), rxGroupListId = stringOrNull("rxGroupListId"),
            callType = stringOrNull("callType")?.let { enumValue<CallType>(it) },
            talkerAlias = if (schemaVersion < 4) "" else stringOrEmpty("talkerAlias"),
            emergencyProfileId = if (schemaVersion < 4) null else stringOrNull("emergencyProfileId"),
            analogRxTone = objectOrNull("analogRxTone")?.toAnalogTone(),
            analogTxTone = objectOrNull("analogTxTone")?.toAnalogTone(),
            analogSquelch = intOrDefault("analogSquelch", 5),
            analogMonitorEnabled = booleanOrDefault("analogMonitorEnabled", false),
            scanListId = stringOrNull("scanListId"),
            privacyProfileId = null,
            admitCriteria = enumValue(optString("admitCriteria", AdmitCriteria.CHANNEL_FREE.name)),
            busyChannelLockout = booleanOrDefault("busyChannelLockout", true),
            timeoutSeconds = intOrDefault("timeoutSeconds", 60),
            timeoutPreAlertSeconds = intOrDefault("timeoutPreAlertSeconds", 5),
            channelMode = enumValue(optString("channelMode", ChannelMode.DIRECT.name)),
            gpsLoggingEnabled = booleanOrDefault("gpsLoggingEnabled", false),
            recordingEnabled = booleanOrDefault("recordingEnabled", false),
            favorite = booleanOrDefault("favorite", false),
            createdAt = instant("createdAt"), updatedAt = instant("updatedAt")
        )
    }

    private fun AnalogTone.toJson() = JSONObject().put("type", type.name).put("value", value)
    /**
     * Both fields are required; an unknown tone type name throws through enumValue.
     */
    private fun JSONObject.toAnalogTone() = AnalogTone(
        type = enumValue(getString("type")),
        value = getString("value")
    )

    private fun RxGroupList.toJson() = JSONObject().put("id", id).put("name", name).put("contactIds", JSONArray(contactIds))
    /**
     * Member IDs are read as-is and are not trimmed or de-duplicated here.
     */
    private fun JSONObject.toRxGroup() = RxGroupList(requiredId("RX group"), requiredName(), array("contactIds").mapStrings())

    private fun ScanList.toJson() = JSONObject().put("id", id).put("name", name).put("channelIds", JSONArray(channelIds)).apply {
        putNullable("priorityOneChannelId", priorityOneChannelId); putNullable("priorityTwoChannelId", priorityTwoChannelId)
        put("holdTimeMs", holdTimeMs); put("resumeMode", resumeMode.name); put("talkbackEnabled", talkbackEnabled)
    }
    /**
     * Hold time is required; resume mode defaults to TIME and talkback to enabled.
     */
    private fun JSONObject.toScanList() = ScanList(requiredId("scan list"), requiredName(), array("channelIds").mapStrings(),
        stringOrNull("priorityOneChannelId"), stringOrNull("priorityTwoChannelId"), requiredLong("holdTimeMs"),
        enumValue(optString("resumeMode", ResumeMode.TIME.name)), booleanOrDefault("talkbackEnabled", true))

    /**
     * Never writes key material and always sets containsKeyMaterial to false.
     */
    private fun PrivacyProfile.toMetadataJson() = JSONObject().put("id", id).put("name", name)
        .put("algorithm", algorithm.name).putNullable("keyId", keyId).putNullable("keySlot", keySlot)
        .put("interopStatus", interopStatus.name)
        .put("containsKeyMaterial", false)
        .put("verifiedMotorolaModels", JSONArray(verifiedMotorolaModels))
        .putNullable("verifiedModuleFirmware", verifiedModuleFirmware)
        .putNullable("verifiedAppVersion", verifiedAppVersion)
        .putNullable("verifiedAt", verifiedAt?.toString())

    /**
     * Only the ID, name, algorithm, key ID and key slot are taken from the file. The interop
     * status is reset to REQUIRES_REVERIFICATION, and the trailing arguments are null or empty
     * whatever the file held.
     */
    private fun JSONObject.toPrivacyMetadata(): PrivacyProfile {
        require(booleanOrDefault("containsKeyMaterial", false) == false) {
            "Privacy metadata claiming key material is not accepted."
        }
        return PrivacyProfile(
            id = requiredId("privacy profile"),
            name = requiredName(),
            algorithm = enumValue(optString("algorithm", PrivacyAlgorithm.UNKNOWN.name)),
            keyId = intOrNull("keyId"),
            keySlot = intOrNull("keySlot"),
            null,
            InteropStatus.REQUIRES_REVERIFICATION,
            emptyList(),
            null,
            null,
            null
        )
    }

    /**
     * Matches the exact, case-sensitive constant name; for example, "high" does not match HIGH.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String): T =
        enumValues<T>().firstOrNull { it.name == value } ?: throw IllegalArgumentException("Unknown ${T::class.java.simpleName} value: $value.")

    /**
     * Trims before checking, so "  z1 " becomes "z1". An ID that is empty after trimming, or
     * longer than 128 characters, is rejected.
     */
    private fun JSONObject.requiredId(kind: String) = getString("id").trim().also {
        require(it.isNotEmpty() && it.length <= 128) { "Invalid $kind ID." }
    }
    /**
     * Names must be 1 to 64 characters after trimming.
     */
    private fun JSONObject.requiredName() = getString("name").trim().also {
        require(it.isNotEmpty() && it.length <= 64) { "Invalid or missing name." }
    }
    /**
     * A missing, null or blank timestamp becomes the current time, while malformed text throws.
     */
    private fun JSONObject.instant(key: String) = stringOrNull(key)?.let(Instant::parse) ?: Instant.now()
    /**
     * getJSONArray throws when the key is missing or is not an array.
     */
    private fun JSONObject.array(key: String) = getJSONArray(key).also { require(it.length() <= MAX_ITEMS) { "Too many items in $key." } }
    /**
     * Treats an absent key, JSON null and blank text all as null.
     */
    private fun JSONObject.stringOrNull(key: String) = takeIf { has(key) && !isNull(key) }?.getString(key)?.takeIf(String::isNotBlank)
    /**
     * Unlike stringOrNull, blank text is kept as it is.
     */
    private fun JSONObject.stringOrEmpty(key: String) = takeIf { has(key) && !isNull(key) }?.getString(key).orEmpty()
    private fun JSONObject.intOrNull(key: String) = takeIf { has(key) && !isNull(key) }?.requiredInt(key)
    private fun JSONObject.intOrDefault(key: String, default: Int) = takeIf { has(key) && !isNull(key) }?.requiredInt(key) ?: default
    /**
     * Example: 3000000000 is a valid Long but falls outside the Int range, so it is rejected.
     */
    private fun JSONObject.requiredInt(key: String): Int {
        val value = requiredLong(key)
        require(value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) { "$key is outside the supported integer range." }
        return value.toInt()
    }

    /**
     * The value must be a JSON number whose text is digits only, so decimals, exponents and quoted
     * numbers are all rejected. An integral number too large for a Long fails toLongOrNull and is
     * reported as out of range.
     */
    private fun JSONObject.requiredLong(key: String): Long {
        val raw = get(key) as? Number ?: throw IllegalArgumentException("$key must be a whole JSON number.")
        require(INTEGER_TEXT.matches(raw.toString())) { "$key must be a whole JSON number." }
        return raw.toString().toLongOrNull() ?: throw IllegalArgumentException("$key is outside the supported number range.")
    }
    /**
     * An absent key or JSON null gives the default, but a string such as "true" is rejected rather
     * than converted.
     */
    private fun JSONObject.booleanOrDefault(key: String, default: Boolean) = takeIf { has(key) && !isNull(key) }?.let { json ->
        json.get(key) as? Boolean ?: throw IllegalArgumentException("$key must be a JSON boolean.")
    } ?: default
    private fun JSONObject.objectOrNull(key: String) = takeIf { has(key) && !isNull(key) }?.getJSONObject(key)
    /**
     * Writes an explicit JSON null so the key always appears in the output; org.json's put with a
     * null value removes the key instead.
     */
    private fun JSONObject.putNullable(key: String, value: Any?) = put(key, value ?: JSONObject.NULL)
    private fun JSONArray.mapStrings() = List(length(), ::getString)
    private fun <T> JSONArray.mapObjects(block: (JSONObject) -> T) = List(length()) { getJSONObject(it).let(block) }
    /**
     * Any repeated value fails, because converting to a set collapses duplicates and makes it
     * smaller than the list.
     */
    private fun requireUnique(kind: String, values: List<String>) =
        require(values.size == values.toSet().size) { "Duplicate $kind IDs are not allowed." }
}
