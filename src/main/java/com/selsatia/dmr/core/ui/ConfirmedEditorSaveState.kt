/*
 * Runs one editor save at a time in a composition-scoped coroutine and exposes saving and failure
 * state that Compose observes. Callers pass a suspend save lambda to submit, and any thrown error
 * other than cancellation becomes a Failed result with a fixed message.
 */
package com.selsatia.dmr.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.selsatia.dmr.core.model.EditorSaveResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConfirmedEditorSaveState internal constructor(
    private val scope: CoroutineScope,
) {
    var isSaving by mutableStateOf(false)
        private set

    var failureMessage: String? by mutableStateOf(null)
        private set

    fun clearFailure() {
        failureMessage = null
    }

    fun submit(save: suspend () -> EditorSaveResult) {
        // A second submit while a save is running is dropped, not queued.
        if (isSaving) return
        isSaving = true
        failureMessage = null
        scope.launch {
            val result = try {
                save()
            } catch (cancellation: CancellationException) {
                // Cancellation, such as the scope ending when the composable leaves composition,
                // resets the flag and rethrows so the coroutine still ends as cancelled.
                isSaving = false
                throw cancellation
            } catch (failure: Throwable) {
                EditorSaveResult.Failed(
                    "The save could not be confirmed. Your editor is still open; please try again.",
                )
            }
            if (result is EditorSaveResult.Failed) {
                failureMessage = result.message
            }
            isSaving = false
        }
    }
}

@Composable
fun rememberConfirmedEditorSaveState(key: Any?): ConfirmedEditorSaveState {
    val scope = rememberCoroutineScope()
    // A new key or scope yields a fresh state, which discards any saving flag or failure message.
    return remember(key, scope) {
        ConfirmedEditorSaveState(scope = scope)
    }
}
