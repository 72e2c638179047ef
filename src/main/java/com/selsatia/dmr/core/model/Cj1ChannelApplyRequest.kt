package com.selsatia.dmr.core.model

/**
 * Request to apply a channel, coming from a knob turn or a direct selection.
 */
data class Cj1ChannelApplyRequest(
    val requestId: Long,
    val channelId: String,
    val source: Cj1ChannelApplySource,
    val programmingSucceeded: Boolean = false
)
