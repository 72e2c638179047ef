/*
 * Explains one channel through the local codeplug assistant, choosing the radio's current channel
 * and otherwise the codeplug's first channel.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.AiFeatureSettings
import com.selsatia.dmr.core.model.ChannelExplanation
import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.core.model.LocalCodeplugAssistant
import com.selsatia.dmr.core.model.RadioState

private class AppViewModelChannelExplanation1 : suspend (Codeplug?, RadioState, AiFeatureSettings) -> ChannelExplanation? {
    override suspend fun invoke(
        value: Codeplug?,
        value2: RadioState,
        aiSettings: AiFeatureSettings,
    ): ChannelExplanation? {
        if (!aiSettings.codeplugAssistantEnabled) return null
        // With no current channel, a null codeplug or an empty channel list returns null.
        val channel = value2.currentChannel ?: value?.channels?.firstOrNull() ?: return null
        return LocalCodeplugAssistant.explain(channel)
    }
}
