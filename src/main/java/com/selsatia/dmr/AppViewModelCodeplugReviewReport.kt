/*
 * Builds a codeplug review report only when the assistant setting is enabled and a working
 * codeplug exists; otherwise it returns null.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.AiFeatureSettings
import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.core.model.CodeplugReviewReport
import com.selsatia.dmr.core.model.LocalCodeplugAssistant

internal class AppViewModelCodeplugReviewReport {
    suspend operator fun invoke(
        workingCodeplug: Codeplug?,
        settings: AiFeatureSettings,
    ): CodeplugReviewReport? = if (settings.codeplugAssistantEnabled) {
        workingCodeplug?.let(LocalCodeplugAssistant::review)
    } else {
        // A disabled assistant gives null even when a codeplug is loaded.
        null
    }
}
