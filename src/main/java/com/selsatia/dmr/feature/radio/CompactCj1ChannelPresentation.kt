/*
 * Carries zone and channel names with the applyingToCj1 flag and the current operation state.
 */
package com.selsatia.dmr.feature.radio

import com.selsatia.dmr.core.model.OperationState

data class CompactCj1ChannelPresentation(
    val zoneName: String,
    val channelName: String,
    val applyingToCj1: Boolean,
    val operation: OperationState
)
