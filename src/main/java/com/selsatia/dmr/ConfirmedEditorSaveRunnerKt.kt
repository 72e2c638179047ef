/*
 * Runs a save, navigates back only when it returns Saved, and passes every result through
 * unchanged.
 */
@file:JvmName("ConfirmedEditorSaveRunnerKt")

package com.selsatia.dmr

import com.selsatia.dmr.core.model.EditorSaveResult

suspend fun <T> saveAndNavigateOnSuccess(
    value: T,
    save: suspend (T) -> EditorSaveResult,
    navigateBack: () -> Unit,
): EditorSaveResult = save(value).also { result ->
    if (result == EditorSaveResult.Saved) {
        navigateBack()
    }
}
