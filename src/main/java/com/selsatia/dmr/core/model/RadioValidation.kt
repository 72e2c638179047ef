/*
 * Checks codeplug entities and gathers every finding into one ValidationResult rather than
 * stopping at the first failure. Each public check runs its body inside collect, which makes a
 * fresh Issues accumulator and lets the body append entries through error, warning, requireName
 * and tone. It then copies the list out. Findings keep the order in which the checks run. Known
 * ids and radio capabilities come from the caller, and the object keeps no state between calls.
 */
package com.selsatia.dmr.core.model

/**
 * Local checks run before a codeplug entity is saved, imported or used for transmit. Each check
 * returns every issue it finds; only ERROR issues make the result invalid.
 */
object RadioValidation {
    /**
     * Upper bound for radio, talkgroup, group and private IDs; error messages print it in decimal,
     * as 16776415.
     */
    private const val MAX_DMR_ID = 0xFF_FCDF
    /**
     * The sixteen all-call IDs lie above MAX_DMR_ID, so no ID passes both this range and the group
     * or private one.
     */
    private val ALL_CALL_IDS = 0xFF_FFF0..0xFF_FFFF

    fun radioProfile(profile: RadioProfile): ValidationResult = collect {
        requireName(profile.name)
        if (profile.radioId !in 1..MAX_DMR_ID) error("radioId", "Radio ID must be between 1 and $MAX_DMR_ID.")
        if (profile.callsign.isBlank()) error("callsign", "Callsign is required.")
        if (profile.defaultColorCode !in 0..15) error("colorCode", "Color code must be between 0 and 15.")
        if (profile.defaultSlot !in 1..2) error("slot", "Time slot must be 1 or 2.")
    }

    fun zone(zone: Zone): ValidationResult = collect {
        requireName(zone.name)
        if (zone.position < 0) error("position", "Zone position cannot be negative.")
    }

    fun contact(contact: Contact): ValidationResult = collect {
        requireName(contact.name)
        // The when covers every CallType, so adding a call type forces a choice of ID range here.
        val idValid = when (contact.callType) {
            CallType.ALL_CALL -> contact.dmrId in ALL_CALL_IDS
            CallType.GROUP, CallType.PRIVATE -> contact.dmrId in 1..MAX_DMR_ID
        }
        // The call type appears in lowercase, e.g. a PRIVATE contact with ID 0 is reported as
        // outside the range for private calls.
        if (!idValid) error("dmrId", "DMR ID ${contact.dmrId} is outside the range for ${contact.callType.name.lowercase()} calls.")
        if (contact.callType !in contact.allowedCallTypes) {
            error("callType", "The contact's call type must be among its allowed call types.")
        }
    }

    fun talkgroup(talkgroup: Talkgroup): ValidationResult = collect {
        requireName(talkgroup.name)
        if (talkgroup.talkgroupId !in 1..MAX_DMR_ID) error("talkgroupId", "Talkgroup ID must be between 1 and $MAX_DMR_ID.")
        if (talkgroup.allowedTransports.isEmpty()) error("transports", "Choose at least one transport.")
    }

    /** Members must be known GROUP contacts, each listed once. */
    fun rxGroup(group: RxGroupList, groupContactIds: Set<String>): ValidationResult = collect {
        requireName(group.name)
        // An empty list adds only this issue, since the duplicate and membership checks cannot
        // fail on an empty list.
        if (group.contactIds.isEmpty()) error("contacts", "An RX group needs at least one group contact.")
        // distinct keeps the first of each repeated id, so a smaller size means at least one
        // repeat; several repeats still add one issue.
        if (group.contactIds.distinct().size != group.contactIds.size) error("contacts", "An RX group lists a contact twice.")
        // One issue covers any number of ids absent from groupContactIds.
        if (group.contactIds.any { it !in groupContactIds }) error("contacts", "RX group members must be existing group contacts.")
    }

    /** Members must be known channels, each listed once; priority channels must be members. */
    fun scanList(scanList: ScanList, channelIds: Set<String>): ValidationResult = collect {
        requireName(scanList.name)
        if (scanList.channelIds.isEmpty()) error("channels", "A scan list needs at least one channel.")
        if (scanList.channelIds.distinct().size != scanList.channelIds.size) error("channels", "A scan list lists a channel twice.")
        if (scanList.channelIds.any { it !in channelIds }) error("channels", "Scan list members must be existing channels.")
        // Each set priority is checked on its own, so two priorities outside the list add two
        // issues; unset priorities are skipped.
        listOfNotNull(scanList.priorityOneChannelId, scanList.priorityTwoChannelId).forEach { priority ->
            if (priority !in scanList.channelIds) error("priority", "A priority channel must be a member of the scan list.")
        }
        // The null guard keeps two unset priorities from counting as the same channel.
        if (scanList.priorityOneChannelId != null && scanList.priorityOneChannelId == scanList.priorityTwoChannelId) {
            error("priority", "Priority one and two must be different channels.")
        }
        if (scanList.holdTimeMs < 0L) error("holdTime", "Hold time cannot be negative.")
    }

    /** With [capabilities], the mode and frequencies must also be ones the radio supports. */
    fun channel(channel: RadioChannel, capabilities: RadioCapabilities? = null): ValidationResult = collect {
        requireName(channel.name)
        if (channel.position < 0) error("position", "Channel position cannot be negative.")
        if (channel.rxFrequencyHz <= 0L) error("rxFrequency", "Receive frequency is required.")
        // Receive-only channels skip the transmit frequency here and in the capability range check
        // below.
        if (!channel.receiveOnly && channel.txFrequencyHz <= 0L) error("txFrequency", "Transmit frequency is required.")
        when (channel.mode) {
            RadioMode.DMR_TIER_II -> {
                if (channel.colorCode !in 0..15) error("colorCode", "Color code must be between 0 and 15.")
                if (channel.receiveTimeSlot !in 1..2) error("receiveTimeSlot", "Receive time slot must be 1 or 2.")
                if (channel.transmitTimeSlot !in 1..2) error("transmitTimeSlot", "Transmit time slot must be 1 or 2.")
                // Only a transmitting DMR channel needs a call type; color code and time slots are
                // checked even when receive-only.
                if (!channel.receiveOnly && channel.callType == null) error("callType", "A DMR transmit channel needs a call type.")
            }
            RadioMode.ANALOG_FM -> {
                if (channel.analogSquelch !in 0..9) error("squelch", "Squelch must be between 0 and 9.")
                tone("analogRxTone", channel.analogRxTone)
                tone("analogTxTone", channel.analogTxTone)
            }
        }
        if (channel.timeoutSeconds <= 0) error("timeout", "Transmit timeout must be positive.")
        // coerceAtLeast(1) keeps the range valid for a zero or negative timeout: with timeout 60,
        // pre-alerts 0 to 59 pass and 60 fails; with timeout 0 only a pre-alert of 0 passes.
        if (channel.timeoutPreAlertSeconds !in 0 until channel.timeoutSeconds.coerceAtLeast(1)) {
            error("timeoutPreAlert", "Timeout pre-alert must be shorter than the timeout.")
        }
        if (capabilities != null) {
            val modeSupported = when (channel.mode) {
                RadioMode.DMR_TIER_II -> capabilities.dmrTier2
                RadioMode.ANALOG_FM -> capabilities.analogFm
            }
            if (!modeSupported) error("mode", "The radio does not support ${channel.mode.name.replace('_', ' ')}.")
            val ranges = capabilities.supportedFrequencyRanges
            // With no ranges reported, frequencies are not range-checked at all; otherwise any
            // single range containing the frequency is enough.
            if (ranges.isNotEmpty()) {
                if (ranges.none { it.contains(channel.rxFrequencyHz) }) {
                    error("rxFrequency", "Receive frequency is outside the radio's supported ranges.")
                }
                if (!channel.receiveOnly && ranges.none { it.contains(channel.txFrequencyHz) }) {
                    error("txFrequency", "Transmit frequency is outside the radio's supported ranges.")
                }
            }
        }
    }

    /**
     * A privacy profile is usable only on a radio that reports its algorithm, with key material,
     * and with evidence verified for the connected firmware and this app version. Production
     * builds never allow it.
     */
    fun privacyProfile(
        profile: PrivacyProfile,
        capabilities: RadioCapabilities?,
        connectedModuleFirmware: String?,
        appVersion: String,
        productionBuild: Boolean,
    ): ValidationResult = collect {
        requireName(profile.name)
        // The production block is one error among the rest; the remaining checks still run so
        // every problem is listed.
        if (productionBuild) error("privacy", "Privacy profiles are blocked in production builds.")
        if (profile.algorithm == PrivacyAlgorithm.NONE || profile.algorithm == PrivacyAlgorithm.UNKNOWN) {
            error("algorithm", "Choose a privacy algorithm.")
        }
        if (capabilities == null) {
            error("capabilities", "No connected radio has reported its privacy capabilities.")
        } else {
            if (profile.algorithm !in capabilities.supportedPrivacyAlgorithms) {
                error("algorithm", "The connected radio does not support ${profile.algorithm.name.replace('_', ' ')}.")
            }
            val keyIds = capabilities.privacyKeyIdRange
            // A null key ID always fails; a set one is range-checked only when the radio reports a
            // range.
            if (profile.keyId == null || (keyIds != null && profile.keyId !in keyIds)) {
                error("keyId", "The key ID is missing or outside the radio's range.")
            }
        }
        if (profile.encryptedKeyBlob == null) error("key", "No key is stored for this profile.")
        // Any other interop status adds a warning, not an error, showing the status name
        // lowercased with underscores turned into spaces.
        if (profile.interopStatus != InteropStatus.VERIFIED_MOTOTRBO) {
            warning("interop", "Interoperability is ${profile.interopStatus.name.replace('_', ' ').lowercase()}.")
        }
        // A profile without a verified firmware fails even when no module firmware is connected,
        // since a null never matches here.
        if (profile.verifiedModuleFirmware == null || profile.verifiedModuleFirmware != connectedModuleFirmware) {
            error("firmware", "The profile is not verified for the connected module firmware.")
        }
        if (profile.verifiedAppVersion != appVersion) {
            error("appVersion", "The profile is not verified for this app version.")
        }
    }

    /**
     * Accumulator behind collect; each check gets its own instance, so findings never leak between
     * calls.
     */
    private class Issues {
        val list = mutableListOf<ValidationIssue>()

        fun error(field: String, message: String) {
            list += ValidationIssue(field, message, ValidationSeverity.ERROR)
        }

        fun warning(field: String, message: String) {
            list += ValidationIssue(field, message, ValidationSeverity.WARNING)
        }

        fun requireName(name: String) {
            if (name.isBlank()) error("name", "Name is required.")
        }

        fun tone(field: String, tone: AnalogTone?) {
            // A null tone or type NONE means no tone and always passes.
            val known = when (tone?.type) {
                null, AnalogTone.Type.NONE -> true
                AnalogTone.Type.CTCSS -> tone.value in AnalogToneCatalog.ctcssHz
                // DCS codes are uppercased before the catalog lookup, while CTCSS values are
                // compared as stored.
                AnalogTone.Type.DCS_NORMAL, AnalogTone.Type.DCS_INVERTED -> tone.value.uppercase() in AnalogToneCatalog.dcsCodes
            }
            if (!known) error(field, "Unsupported tone ${tone?.value}.")
        }
    }

    /**
     * toList copies the accumulated issues, so the result does not share the mutable list.
     */
    private inline fun collect(block: Issues.() -> Unit): ValidationResult =
        ValidationResult(Issues().apply(block).list.toList())
}
