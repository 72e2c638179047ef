/*
 * Holds a channel name and whether it is being applied to CJ1.
 */
package com.selsatia.dmr.feature.radio

data class PendingCj1ChannelPresentation(
    val channelName: String,
    val applyingToCj1: Boolean,
)
