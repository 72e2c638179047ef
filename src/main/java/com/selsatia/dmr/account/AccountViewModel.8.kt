package com.selsatia.dmr.account

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selsatia.dmr.core.identity.SignedConfigurationReplayDisposition
import com.selsatia.dmr.core.identity.SignedConfigurationVerifier
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.atomic.AtomicLong

class AccountViewModel(
    application: Application,
    publicConfig: PublicBackendConfig,
    privateConfig: PrivateBackendConfig,
    backendFactory: AccountBackendFactory,
) : ViewModel() {

    private val backend = backendFactory(publicConfig, privateConfig)
    private val api = AccountApiService(backend)
    private val repository = AccountRepository(application, backend, api)
    private val state: StateFlow<AccountClientState> = repository.state
    private val signedConfigurationVerifier: SignedConfigurationVerifier = DefaultSignedConfigurationVerifier()
    private val cj1FeatureAccessGeneration = AtomicLong()
    private val mutableCj1FeatureControlState = MutableStateFlow(Cj1FeatureControlState())

    fun applyPendingCj1SignedConfiguration(
        envelopeId: String,
        applyLocally: suspend (Cj1SignedConfigurationPayload, SignedConfigurationReplayDisposition) -> Result<Unit>,
    ) {
        val currentControl = mutableCj1FeatureControlState.value
        // A second request while an operation runs is ignored.
        if (currentControl.busyOperation != null) return
        // Only one durable receipt may be outstanding, and recovery of any earlier one must have
        // finished before a new envelope is handled.
        if (!currentControl.receiptRecoveryReady || currentControl.pendingConfigurationReceipt != null) {
            mutableCj1FeatureControlState.value = currentControl.copy(
                errorMessage = "Resolve the durable signed-configuration receipt before applying another envelope.",
            )
            return
        }
        val snapshot = currentControl.snapshot ?: return
        // Zero matches and duplicate ids both count as no longer pending.
        val pending = snapshot.pendingSignedConfigurations
            .filter { it.id == envelopeId }
            .singleOrNull()
            ?: run {
                mutableCj1FeatureControlState.value = currentControl.copy(
                    errorMessage = "The selected signed configuration is no longer pending.",
                )
                return
            }
        // Exactly one device must be marked current; with none or several, nothing happens.
        val deviceId = state.value.devices.singleOrNull(LinkdAccountDevice::current)?.id ?: return
        // The audience must name this device, e.g. device "d7" needs audience "cj1:d7".
        if (snapshot.deviceId != deviceId || pending.audience != "cj1:$deviceId") {
            mutableCj1FeatureControlState.value = currentControl.copy(
                errorMessage = "The signed configuration is not scoped to this device.",
            )
            return
        }
        // Captured before launching so that work finishing after a scope change can be recognised
        // as stale.
        val generation = cj1FeatureAccessGeneration.get()
        mutableCj1FeatureControlState.value = currentControl.copy(
            busyOperation = Cj1FeatureOperation.APPLY_CONFIGURATION,
            errorMessage = null,
            statusMessage = null,
        )
        viewModelScope.launch {
            val verified = runCatching {
                signedConfigurationVerifier.verify(
                    envelope = pending.toVerifierEnvelope(),
                    trust = cj1SignedConfigurationTrust(deviceId),
                    nowUtcMillis = System.currentTimeMillis(),
                )
            }
            // Verification suspends, so the org, device and access generation may have changed
            // meanwhile; a stale result is dropped without touching state that now belongs to the
            // newer scope.
            if (!cj1FeatureScopeIsCurrent(
                    generation = generation,
                    organizationId = snapshot.organizationId,
                    deviceId = deviceId,
                )
            ) {
                return@launch
            }
            // A verification failure sends no receipt and leaves the envelope pending.
            if (verified.isFailure) {
                mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
                    busyOperation = null,
                    errorMessage = checkNotNull(verified.exceptionOrNull()).safeAccountError(),
                )
                return@launch
            }
            val verifiedEnvelope = verified.getOrThrow()
            // getOrThrow turns a failed Result into a thrown exception, so a returned failure and
            // a thrown one both become REJECTED.
            val localApplyResult = runCatching {
                applyLocally(
                    pending.payload,
                    verifiedEnvelope.replayDisposition,
                ).getOrThrow()
            }
            val outcome = if (localApplyResult.isSuccess) {
                Cj1ConfigurationReceiptOutcome.APPLIED
            } else {
                Cj1ConfigurationReceiptOutcome.REJECTED
            }
            // A receipt is sent even when local apply fails; the config version is only reported
            // for APPLIED.
            val pendingReceipt = Cj1PendingConfigurationReceipt(
                envelopeId = pending.id,
                organizationId = snapshot.organizationId,
                deviceId = deviceId,
                outcome = outcome,
                appliedConfigVersion = pending.payload.configVersion
                    .takeIf { outcome == Cj1ConfigurationReceiptOutcome.APPLIED },
                submittedAtMillis = System.currentTimeMillis(),
            )
            submitCj1ConfigurationReceipt(
                generation = generation,
                organizationId = snapshot.organizationId,
                deviceId = deviceId,
                pending = pendingReceipt,
                localFailure = localApplyResult.exceptionOrNull(),
            )
        }
    }

    fun rejectPendingCj1SignedConfiguration(envelopeId: String) {
        val currentControl = mutableCj1FeatureControlState.value
        if (currentControl.busyOperation != null) return
        if (!currentControl.receiptRecoveryReady || currentControl.pendingConfigurationReceipt != null) {
            mutableCj1FeatureControlState.value = currentControl.copy(
                errorMessage = "Resolve the durable signed-configuration receipt before rejecting another envelope.",
            )
            return
        }
        val snapshot = currentControl.snapshot ?: return
        // An unknown id is ignored silently, with no error message.
        if (snapshot.pendingSignedConfigurations.none { it.id == envelopeId }) return
        val deviceId = state.value.devices.singleOrNull(LinkdAccountDevice::current)?.id ?: return
        val generation = cj1FeatureAccessGeneration.get()
        val pendingReceipt = Cj1PendingConfigurationReceipt(
            envelopeId = envelopeId,
            organizationId = snapshot.organizationId,
            deviceId = deviceId,
            outcome = Cj1ConfigurationReceiptOutcome.REJECTED,
            appliedConfigVersion = null,
            submittedAtMillis = System.currentTimeMillis(),
        )
        // The receipt is stored in state before submitting, so the guard above blocks any further
        // apply or reject until it resolves.
        mutableCj1FeatureControlState.value = currentControl.copy(
            busyOperation = Cj1FeatureOperation.RECEIPT,
            pendingConfigurationReceipt = pendingReceipt,
            errorMessage = null,
        )
        viewModelScope.launch {
            submitCj1ConfigurationReceipt(
                generation = generation,
                organizationId = snapshot.organizationId,
                deviceId = deviceId,
                pending = pendingReceipt,
                localFailure = null,
            )
        }
    }

    private companion object
}
