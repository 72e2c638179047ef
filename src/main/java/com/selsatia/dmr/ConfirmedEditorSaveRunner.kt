package com.selsatia.dmr

import com.selsatia.dmr.core.model.EditorSaveResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConfirmedEditorSaveRunner {
    private val stateMutex = Mutex()
    private val inFlightKeys = mutableSetOf<String>()

    /**
     * Runs [persist] for [key] unless a save for the same key is already in flight, in which
     * case [duplicateMessage] is returned as a failure. Cancellation is rethrown; other errors
     * are mapped through [failureMessage]. The key is released afterwards in every case.
     */
    suspend fun submit(
        key: String,
        duplicateMessage: String,
        failureMessage: (Throwable) -> String,
        persist: suspend () -> Unit,
    ): EditorSaveResult {
        // Set.add returns false when the key is already present, so the check and the claim happen
        // atomically under the mutex.
        val shouldSubmit = stateMutex.withLock { inFlightKeys.add(key) }
        if (!shouldSubmit) {
            return EditorSaveResult.Failed(duplicateMessage)
        }
        return try {
            persist()
            EditorSaveResult.Saved
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Throwable) {
            EditorSaveResult.Failed(failureMessage(exception))
        } finally {
            stateMutex.withLock { inFlightKeys.remove(key) }
        }
    }
}
