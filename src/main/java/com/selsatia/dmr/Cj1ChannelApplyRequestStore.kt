/*
 * Keeps at most one apply request in a lock-guarded StateFlow: begin replaces whatever is pending,
 * markProgrammingSucceeded sets its flag, and then one of the finish methods clears it, depending
 * on whether programming was acknowledged.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Cj1ChannelApplyRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the single in-flight CJ-1 channel apply request; only the request with the matching id
 * may mark it programmed or finish it.
 */
internal class Cj1ChannelApplyRequestStore {
    /**
     * Makes each read-check-write on the flow atomic across threads.
     */
    private val lock = Any()
    private val mutableState = MutableStateFlow<Cj1ChannelApplyRequest?>(null)
    val state: StateFlow<Cj1ChannelApplyRequest?> = mutableState.asStateFlow()

    /**
     * Returns the displaced request, or null if none was pending, so the caller can handle the
     * superseded one.
     */
    fun begin(request: Cj1ChannelApplyRequest): Cj1ChannelApplyRequest? {
        require(!request.programmingSucceeded) {
            "A CJ-1 channel apply must begin before programming is acknowledged."
        }
        return synchronized(lock) {
            val previous = mutableState.value
            mutableState.value = request
            previous
        }
    }

    fun markProgrammingSucceeded(requestId: Long): Boolean = synchronized(lock) {
        val current = mutableState.value
        if (current?.requestId != requestId) return@synchronized false
        // Skipping the copy when already set avoids a redundant emission; a repeat call still
        // returns true.
        if (!current.programmingSucceeded) {
            mutableState.value = current.copy(programmingSucceeded = true)
        }
        true
    }

    /**
     * For example, request 7 for channel A clears only on finishIfConfirmed(7, A) after
     * markProgrammingSucceeded(7).
     */
    fun finishIfConfirmed(requestId: Long, confirmedChannelId: String?): Boolean = synchronized(lock) {
        val current = mutableState.value
        if (current?.requestId != requestId ||
            !current.programmingSucceeded ||
            current.channelId != confirmedChannelId
        ) {
            return@synchronized false
        }
        mutableState.value = null
        true
    }

    /**
     * Once programming is acknowledged this refuses, leaving finishIfConfirmed as the only way to
     * clear that request.
     */
    fun finishIfNotSucceeded(requestId: Long): Boolean = synchronized(lock) {
        val current = mutableState.value
        if (current?.requestId != requestId || current.programmingSucceeded) return@synchronized false
        mutableState.value = null
        true
    }
}
