/*
 * Bundles a radio profile with its zones, channels, contacts, receive group lists, scan lists and
 * privacy profile metadata.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

/**
 * Unless given, schemaVersion is 4 and exportedAt is the moment the object is built.
 */
data class Codeplug(
    val schemaVersion: Int = 4,
    val profile: RadioProfile,
    val zones: List<Zone>,
    val channels: List<RadioChannel>,
    val contacts: List<Contact>,
    val rxGroupLists: List<RxGroupList>,
    val scanLists: List<ScanList>,
    val privacyProfileMetadata: List<PrivacyProfile> = emptyList(),
    val exportedAt: Instant = Instant.now()
)
