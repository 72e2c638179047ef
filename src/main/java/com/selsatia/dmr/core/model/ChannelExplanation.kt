/*
 * Groups a titled list of explanation lines under one channel id.
 */
package com.selsatia.dmr.core.model

data class ChannelExplanation(
    val channelId: String,
    val title: String,
    val lines: List<String>
)
