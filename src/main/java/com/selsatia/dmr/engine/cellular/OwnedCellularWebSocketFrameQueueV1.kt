/*
 * Buffers media frames for collection through events, with a capacity between 1 and 256. Frames
 * refused by offer, or left undelivered, are closed here rather than left open.
 */
package com.selsatia.dmr.engine.cellular

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class OwnedCellularWebSocketFrameQueueV1(capacity: Int = 64) : AutoCloseable {
    // Frames that are never delivered are closed by the channel itself.
    private val channel = Channel<CellularWebSocketEventV1.Frame>(capacity) { event ->
        event.frame.close()
    }
    val events: Flow<CellularWebSocketEventV1.Frame> = channel.receiveAsFlow()

    init {
        require(capacity in 1..256) { "CELLULAR_MEDIA_EVENT_CAPACITY_INVALID" }
    }

    fun offer(frame: CellularMediaFrameV1): Boolean {
        val result = channel.trySend(CellularWebSocketEventV1.Frame(frame))
        // A full or closed queue keeps no reference, so the frame is closed here and false is
        // returned.
        if (result.isFailure) frame.close()
        return result.isSuccess
    }

    override fun close() {
        channel.cancel()
    }
}
