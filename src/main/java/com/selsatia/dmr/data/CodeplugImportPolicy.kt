package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.Codeplug

object CodeplugImportPolicy {
    /**
     * Clears every privacy assignment; the file's contacts are kept.
     */
    fun sanitize(codeplug: Codeplug): Codeplug =
        codeplug.copy(
            // Privacy profile assignments are stripped from imported data.
            profile = codeplug.profile.copy(privacyProfileId = null),
            channels = codeplug.channels.map { it.copy(privacyProfileId = null) },
        )
}
