/*
 * Packs separately loaded profile, zone, channel and contact lists into one PrimaryCodeplugContent
 * value.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.Zone

internal fun combinePrimaryCodeplugContent(
    profiles: List<RadioProfile>,
    zones: List<Zone>,
    channels: List<RadioChannel>,
    contacts: List<Contact>,
): PrimaryCodeplugContent {
    // Only the first profile is kept, and an empty profile list gives a null profile; the other
    // lists pass through unchanged.
    return PrimaryCodeplugContent(
        profile = profiles.firstOrNull(),
        zones = zones,
        channels = channels,
        contacts = contacts,
    )
}
