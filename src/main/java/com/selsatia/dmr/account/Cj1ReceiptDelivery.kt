/*
 * Delivers one pending configuration receipt in stages: save it durably, check the scope, post it,
 * verify the server's echo, then delete exactly the saved copy. Each early return names the stage
 * it reached and carries the failure, so a caller can tell whether a stored receipt remains. Two
 * mappers convert field by field between the account-side receipt and the stored form.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.identity.PendingSignedConfigurationOutcome
import com.selsatia.dmr.core.identity.PendingSignedConfigurationReceipt
import com.selsatia.dmr.core.identity.SignedConfigurationReceiptStore

import java.util.concurrent.CancellationException

/**
 * Persist before POST, and delete only the exact durable receipt after server
 * acknowledgement. Posting is skipped when [canPost] reports a changed scope.
 */
suspend fun deliverCj1ConfigurationReceipt(
    pending: Cj1PendingConfigurationReceipt,
    store: SignedConfigurationReceiptStore,
    canPost: () -> Boolean,
    post: suspend (String, Cj1ConfigurationReceiptOutcome, String?) -> Result<Cj1ConfigurationReceipt>,
): Cj1ReceiptDeliveryResult {
    // The same converted value is saved here and later passed to deleteExact, so the delete
    // targets the record this call wrote.
    val durable = pending.toDurableReceipt()
    try {
        store.save(durable)
    } catch (e: CancellationException) {
        // Cancellation is rethrown here and below, so the coroutine stops instead of reporting a
        // stage failure.
        throw e
    } catch (e: Throwable) {
        // The second argument is false only here, because this call stored nothing.
        return Cj1ReceiptDeliveryResult(Cj1ReceiptDeliveryStage.SAVE, false, failure = e)
    }
    // The scope is checked after saving, so a changed scope leaves the receipt stored but unsent.
    if (!canPost()) {
        return Cj1ReceiptDeliveryResult(
            Cj1ReceiptDeliveryStage.POST,
            true,
            failure = AccountProtocolException("CJ1_CONFIGURATION_RECEIPT_SCOPE_CHANGED"),
        )
    }
    // A throwing post is treated like a failed result.
    val posted = try {
        post(pending.envelopeId, pending.outcome, pending.appliedConfigVersion)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
    val receipt = posted
        .getOrElse {
            return Cj1ReceiptDeliveryResult(Cj1ReceiptDeliveryStage.POST, true, failure = it)
        }
    // All three fields must match the pending values; on any mismatch the stored receipt is left
    // in place.
    if (receipt.envelopeId != pending.envelopeId ||
        receipt.outcome != pending.outcome ||
        receipt.appliedConfigVersion != pending.appliedConfigVersion
    ) {
        return Cj1ReceiptDeliveryResult(
            Cj1ReceiptDeliveryStage.VALIDATE,
            true,
            failure = AccountProtocolException("CJ1_CONFIGURATION_RECEIPT_MISMATCH"),
        )
    }
    val deleted = try {
        store.deleteExact(durable)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        return Cj1ReceiptDeliveryResult(Cj1ReceiptDeliveryStage.DELETE, true, failure = e)
    }
    // deleteExact returned false without throwing, and this is still reported at the DELETE stage.
    if (!deleted) {
        return Cj1ReceiptDeliveryResult(
            Cj1ReceiptDeliveryStage.DELETE,
            true,
            failure = AccountProtocolException("CJ1_CONFIGURATION_RECEIPT_DELETE_MISMATCH"),
        )
    }
    // Only this path returns the server receipt.
    return Cj1ReceiptDeliveryResult(Cj1ReceiptDeliveryStage.COMPLETE, true, receipt = receipt)
}

/**
 * Both when expressions have no else branch, so each one must cover every outcome value.
 */
internal fun Cj1PendingConfigurationReceipt.toDurableReceipt(): PendingSignedConfigurationReceipt {
    return PendingSignedConfigurationReceipt(
        envelopeId = envelopeId,
        organizationId = organizationId,
        deviceId = deviceId,
        outcome = when (outcome) {
            Cj1ConfigurationReceiptOutcome.APPLIED -> PendingSignedConfigurationOutcome.APPLIED
            Cj1ConfigurationReceiptOutcome.REJECTED -> PendingSignedConfigurationOutcome.REJECTED
        },
        appliedConfigVersion = appliedConfigVersion,
        createdAtMs = createdAtMs,
    )
}

/**
 * Reverses toDurableReceipt and copies the same six fields.
 */
internal fun PendingSignedConfigurationReceipt.toAccountPendingReceipt(): Cj1PendingConfigurationReceipt {
    return Cj1PendingConfigurationReceipt(
        envelopeId = envelopeId,
        organizationId = organizationId,
        deviceId = deviceId,
        outcome = when (outcome) {
            PendingSignedConfigurationOutcome.APPLIED -> Cj1ConfigurationReceiptOutcome.APPLIED
            PendingSignedConfigurationOutcome.REJECTED -> Cj1ConfigurationReceiptOutcome.REJECTED
        },
        appliedConfigVersion = appliedConfigVersion,
        createdAtMs = createdAtMs,
    )
}
