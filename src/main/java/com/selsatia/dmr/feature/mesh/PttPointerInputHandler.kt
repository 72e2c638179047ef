package com.selsatia.dmr.feature.mesh

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Reports PTT press on touch-down and release once the pointer is lifted or the gesture is cancelled.
internal class PttPointerInputHandler(
    private val pttReady: Boolean,
    private val onPttPressed: () -> Unit,
    private val onPttReleased: () -> Unit
) : PointerInputEventHandler {
    /**
     * When pttReady is false no gesture detector is installed, so neither callback can fire.
     */
    override suspend fun PointerInputScope.invoke() {
        if (pttReady) {
            detectTapGestures(
                onPress = {
                    onPttPressed()
                    try {
                        tryAwaitRelease()
                    } finally {
                        // Runs whether tryAwaitRelease reports a lift, a cancelled gesture or
                        // coroutine cancellation, so every press is paired with a release.
                        onPttReleased()
                    }
                }
            )
        }
    }
}
