/*
 * Exposes a read-only pressed flag for the physical PTT key; setPressed writes it and release
 * forces it false. StateFlow drops repeated equal values, so duplicate writes do not notify
 * collectors.
 */
package com.selsatia.dmr.ptt

import com.selsatia.dmr.radio.api.PhysicalPttSource
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class PhysicalPttInputBroker @Inject constructor() : PhysicalPttSource {
    private val mutablePressed = MutableStateFlow(false)
    override val pressed: StateFlow<Boolean> = mutablePressed.asStateFlow()

    fun setPressed(pressed: Boolean) {
        mutablePressed.value = pressed
    }

    fun release() {
        mutablePressed.value = false
    }
}
