package com.selsatia.dmr.account

import androidx.lifecycle.ViewModel
import com.selsatia.dmr.core.identity.SignedConfigurationReceiptStore
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AccountViewModel(
    private val repository: AccountRepository,
    private val signedConfigurationReceiptStore: SignedConfigurationReceiptStore,
) : ViewModel() {
    val state: StateFlow<AccountClientState> = repository.state

    private val mutableCj1FeatureControlState = MutableStateFlow(Cj1FeatureControlState())

    // A result for an older device/organization cannot update UI state after a switch
    // or invalidation.
    private val cj1FeatureAccessGeneration = AtomicLong()

    private suspend fun submitCj1ConfigurationReceipt(
        generation: Long,
        organizationId: String,
        deviceId: String,
        pending: Cj1PendingConfigurationReceipt,
        localFailure: Throwable?,
    ) {
        // A receipt for another organization or device throws IllegalArgumentException here,
        // before any state changes.
        require(pending.organizationId == organizationId && pending.deviceId == deviceId)
        // Recording the pending receipt before delivery lets the scope check match it even when no
        // snapshot is loaded yet.
        mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
            busyOperation = Cj1FeatureOperation.RECEIPT,
            pendingConfigurationReceipt = pending,
        )
        val delivery = deliverCj1ConfigurationReceipt(
            pending = pending,
            store = signedConfigurationReceiptStore,
            scopeIsCurrent = {
                cj1FeatureScopeIsCurrent(generation, organizationId, deviceId)
            },
            transport = repository::postCj1ConfigurationReceipt,
        )
        // Delivery suspends, so the scope may have changed meanwhile. A stale result is dropped
        // without touching UI state.
        if (!cj1FeatureScopeIsCurrent(generation, organizationId, deviceId)) return
        if (!delivery.completed) {
            val failure =
                delivery.failure ?: AccountProtocolException("CJ1_CONFIGURATION_RECEIPT_DELIVERY_INCOMPLETE")
            val message =
                when (delivery.stage) {
                    Cj1ReceiptDeliveryStage.SAVE ->
                        "The local decision was not sent because durable receipt storage is unavailable: " +
                            safeAccountError(failure)
                    Cj1ReceiptDeliveryStage.POST ->
                        "The local decision is saved, but its server receipt is pending: " +
                            safeAccountError(failure)
                    Cj1ReceiptDeliveryStage.VALIDATE ->
                        "The server returned a mismatched signed-configuration receipt; the durable local receipt was retained."
                    Cj1ReceiptDeliveryStage.DELETE ->
                        "The server accepted the receipt, but exact durable cleanup did not complete. Retry is safe and idempotent."
                    Cj1ReceiptDeliveryStage.COMPLETE -> error("unreachable")
                }
            mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
                busyOperation = null,
                durableSaved = delivery.durableSaved,
                pendingConfigurationReceipt = pending,
                errorMessage = message,
            )
            return
        }

        // A completed delivery is expected to carry its receipt; otherwise this throws
        // IllegalStateException.
        val receipt = checkNotNull(delivery.receipt)
        // A failed lookup does not undo the completed delivery. It only clears durableSaved and
        // adds an error message.
        val remainingInspection = runCatching {
            signedConfigurationReceiptStore
                .pendingForScope(organizationId, deviceId)
                .firstOrNull()
                ?.toAccountPendingReceipt()
        }
        // The store lookup suspends too, so the scope is checked again before writing.
        if (!cj1FeatureScopeIsCurrent(generation, organizationId, deviceId)) return
        val current = mutableCj1FeatureControlState.value
        val updatedSnapshot =
            current.snapshot?.copy(
                pendingSignedConfigurations =
                    current.snapshot.pendingSignedConfigurations.filterNot {
                        // Drops the delivered envelope from the snapshot's pending list. A null
                        // snapshot stays null.
                        it.id == receipt.envelopeId
                    },
            )
        mutableCj1FeatureControlState.value = current.copy(
            snapshot = updatedSnapshot,
            busyOperation = null,
            durableSaved = remainingInspection.isSuccess,
            pendingConfigurationReceipt = remainingInspection.getOrNull(),
            configurationReceipt = receipt,
            statusMessage = when (receipt.outcome) {
                Cj1ConfigurationReceiptOutcome.APPLIED ->
                    "Signed configuration ${receipt.appliedConfigVersion} applied."
                Cj1ConfigurationReceiptOutcome.REJECTED ->
                    "Signed configuration rejected."
            },
            errorMessage = when {
                remainingInspection.isFailure ->
                    "The receipt completed, but the next durable receipt could not be loaded: " +
                        safeAccountError(checkNotNull(remainingInspection.exceptionOrNull()))
                // A local failure is shown only when the store lookup succeeded.
                localFailure != null -> safeAccountError(localFailure)
                else -> null
            },
        )
    }

    private fun cj1FeatureScopeIsCurrent(
        generation: Long,
        organizationId: String,
        deviceId: String,
    ): Boolean {
        val current = mutableCj1FeatureControlState.value
        // True only while no newer generation has started, the stored state still points at this
        // organization (or a refresh is running), and exactly one device is marked current with
        // this id. Zero or several current devices fail the check.
        return cj1FeatureAccessGeneration.get() == generation &&
            (current.busyOperation == Cj1FeatureOperation.REFRESH ||
                current.snapshot?.organizationId == organizationId ||
                (current.pendingConfigurationReceipt?.organizationId == organizationId &&
                    current.pendingConfigurationReceipt.deviceId == deviceId)) &&
            state.value.devices.singleOrNull { it.current }?.id == deviceId
    }

    fun clearMessage() = repository.clearMessage()

    fun clearBusinessMessage() = repository.clearBusinessMessage()

    private companion object
}
