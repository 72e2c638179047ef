/*
 * Builds a Codeplug from locally held primary and supporting content.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Codeplug

import java.time.Instant

/**
 * Returns null whenever primary.profile is null, even if zones, channels or contacts exist.
 */
internal fun buildLocalCodeplug(
  primary: PrimaryCodeplugContent,
  supporting: SupportingCodeplugContent,
): Codeplug? =
  primary.profile?.let {
    // exportedAt is always Instant.EPOCH, so the result never depends on the clock.
    Codeplug(
      profile = it,
      zones = primary.zones,
      channels = primary.channels,
      contacts = primary.contacts,
      rxGroupLists = supporting.rxGroupLists,
      scanLists = supporting.scanLists,
      privacyProfileMetadata = supporting.privacyProfiles,
      exportedAt = Instant.EPOCH,
    )
  }
