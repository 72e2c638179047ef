package com.selsatia.dmr

import com.selsatia.dmr.core.model.OperationState
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioState
import kotlinx.coroutines.flow.first

/**
 * Suspends until the radio reports [channel] as its current channel and is neither receiving
 * nor transmitting, then returns that state.
 */
internal suspend fun AppViewModel.awaitChannelIdle(channel: RadioChannel): RadioState = radioState.first { state ->
    state.currentChannel?.id == channel.id &&
        state.operation != OperationState.RECEIVING &&
        state.operation != OperationState.TRANSMITTING
}
