package com.selsatia.dmr.input

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Lets receivers forward firmware timer values into the app.
 *
 * [offer] emits synchronously without suspending; when the buffer is full the
 * oldest pending value is dropped.
 */
@Singleton
class Cj1TopKnobInputBroker @Inject constructor() {
    /**
     * With no replay, values offered while nobody collects are lost; the 32 extra slots only
     * absorb bursts for slow collectors.
     */
    private val mutableTimers = MutableSharedFlow<Int>(
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val timers: SharedFlow<Int> = mutableTimers.asSharedFlow()

    /**
     * With DROP_OLDEST, tryEmit never suspends or fails, so this always returns true.
     */
    fun offer(timer: Int): Boolean = mutableTimers.tryEmit(timer)
}
