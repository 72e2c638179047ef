/*
 * Runs the initializer, handing it the caller's reopen-after-deletion callback unchanged.
 */
package com.selsatia.dmr.data

internal suspend fun initializeWithReopen(
    initialize: suspend ((() -> Unit) -> Unit),
    reopenAfterVerifiedDeletion: () -> Unit,
) {
    initialize(reopenAfterVerifiedDeletion)
}
