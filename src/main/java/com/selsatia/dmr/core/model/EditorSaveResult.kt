/*
 * Models a save outcome as Saved or Failed; because the interface is sealed, `when` over it can be
 * exhaustive.
 */
package com.selsatia.dmr.core.model

sealed interface EditorSaveResult {
    data object Saved : EditorSaveResult
    data class Failed(val message: String) : EditorSaveResult {
        init {
            // Whitespace-only messages also throw IllegalArgumentException.
            require(message.isNotBlank()) { "A failed save requires a user-facing message." }
        }
    }
}
