/*
 * Bundles an optional radio profile with zone, channel and contact lists so they travel together
 * as one value.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.Zone

internal data class PrimaryCodeplugContent(
    val profile: RadioProfile?,
    val zones: List<Zone>,
    val channels: List<RadioChannel>,
    val contacts: List<Contact>,
)
