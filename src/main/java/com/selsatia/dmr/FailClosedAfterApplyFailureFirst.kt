/*
 * Holds a transmit intent epoch and passes it unchanged to the model's fail-closed call on
 * execute.
 */
package com.selsatia.dmr

internal class FailClosedAfterApplyFailureFirst(
    private val model: AppViewModel,
    private val transmitIntentEpoch: Long,
) {
    suspend fun execute() {
        model.failClosedEnhancedPrivacyAfterApplyFailure(transmitIntentEpoch)
    }
}
