/*
 * Outcome of a receipt delivery: a stage, whether it was durably saved, and an optional receipt or
 * failure.
 */
package com.selsatia.dmr.account

data class Cj1ReceiptDeliveryResult(
    val stage: Cj1ReceiptDeliveryStage,
    val durableSaved: Boolean,
    val receipt: Cj1ConfigurationReceipt? = null,
    val failure: Throwable? = null,
) {
    /**
     * True only for COMPLETE; every other stage yields false.
     */
    val completed: Boolean get() = stage == Cj1ReceiptDeliveryStage.COMPLETE
}
