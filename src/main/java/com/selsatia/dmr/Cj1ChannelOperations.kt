package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioChannel

/** Stops the running CJ-1 scan before a channel is programmed. */
internal class StopCj1ScanOperation(private val model: AppViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.communicationEngine.stopScan().getOrThrow()
    }
}

/** Programs one channel into the CJ-1 module. */
internal class ChannelProgramOperation(
    private val model: AppViewModel,
    private val channel: RadioChannel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.controller.applyChannel(channel).getOrThrow()
    }
}

/** The stored version of a channel, or null when it was deleted meanwhile. */
internal fun resolveLatestDurableCj1Channel(channelId: String, channels: List<RadioChannel>): RadioChannel? =
    channels.firstOrNull { it.id == channelId }
