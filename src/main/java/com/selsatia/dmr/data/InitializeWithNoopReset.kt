package com.selsatia.dmr.data

/** Runs the initializer with a no-op reopen callback. */
internal suspend fun initializeWithNoopReset(
    initialize: suspend ((() -> Unit) -> Unit),
) {
    // The empty lambda makes any reopen request from initialize do nothing.
    initialize {}
}
