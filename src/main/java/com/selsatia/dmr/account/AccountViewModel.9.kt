package com.selsatia.dmr.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AccountViewModel(
    internal val repository: AccountRepository
) : ViewModel() {

    val state: StateFlow<AccountClientState> = repository.state

    /**
     * Seeded from the repository, so a pending receipt can be retried as soon as the view model
     * exists.
     */
    private val mutableCj1FeatureControlState = MutableStateFlow(
        Cj1FeatureControlState(
            pendingConfigurationReceipt = repository.currentCj1PendingConfigurationReceipt()
        )
    )

    // Captured when an operation starts; results are applied only while it is still current.
    private val cj1FeatureAccessGeneration = AtomicLong()

    fun retryCj1ConfigurationReceipt() {
        val activeState = mutableCj1FeatureControlState.value
        val pending = activeState.pendingConfigurationReceipt
        // Only one CJ-1 operation may run at a time, so this is a no-op while another is busy or
        // when there is no pending receipt.
        if (activeState.busyOperation != null || pending == null) return
        // singleOrNull yields null when no device, or more than one device, is marked current, so
        // the retry is skipped in both cases.
        val currentDevice = state.value.devices.singleOrNull { it.current } ?: return
        val deviceId = currentDevice.id ?: return
        // A receipt that belongs to another device is never resubmitted from this one.
        if (pending.deviceId != deviceId) return
        // The generation is captured before launch, so a result that arrives after it has changed
        // can be told apart as stale.
        val generation = cj1FeatureAccessGeneration.get()
        // Busy is set before the coroutine starts, so a repeated call sees busyOperation and
        // returns.
        mutableCj1FeatureControlState.value = activeState.copy(
            busyOperation = Cj1FeatureOperation.RECEIPT,
            lastError = null
        )
        viewModelScope.launch {
            submitCj1ConfigurationReceipt(
                generation = generation,
                organizationId = pending.organizationId,
                deviceId = deviceId,
                pending = pending,
                localFailure = null
            )
        }
    }

    fun reportCj1FeatureState(report: Cj1FeatureStateReport) {
        val activeState = mutableCj1FeatureControlState.value
        if (activeState.busyOperation != null) return
        val generation = cj1FeatureAccessGeneration.get()
        mutableCj1FeatureControlState.value = activeState.copy(
            busyOperation = Cj1FeatureOperation.REPORT_STATE,
            lastError = null
        )
        viewModelScope.launch {
            repository.reportCj1FeatureState(report)
                .onSuccess { snapshot ->
                    if (cj1FeatureScopeIsCurrent(generation, report.organizationId, report.deviceId)) {
                        // The update copies the latest value, not activeState, so fields changed
                        // while the call ran are kept.
                        mutableCj1FeatureControlState.value =
                            mutableCj1FeatureControlState.value.copy(
                                busyOperation = null,
                                featureState = snapshot,
                                statusMessage = "CJ-1 state reported.",
                                lastError = null
                            )
                    }
                }
                .onFailure { error ->
                    if (cj1FeatureScopeIsCurrent(generation, report.organizationId, report.deviceId)) {
                        // On failure only busy and the error change, so the last featureState and
                        // statusMessage stay visible.
                        mutableCj1FeatureControlState.value =
                            mutableCj1FeatureControlState.value.copy(
                                busyOperation = null,
                                lastError = safeAccountError(error)
                            )
                    }
                }
        }
    }

    fun submitCj1PrivacySafeDiagnostics(diagnostics: Cj1PrivacySafeDiagnostics) {
        val activeState = mutableCj1FeatureControlState.value
        if (activeState.busyOperation != null) return
        val generation = cj1FeatureAccessGeneration.get()
        mutableCj1FeatureControlState.value = activeState.copy(
            busyOperation = Cj1FeatureOperation.SUBMIT_DIAGNOSTICS,
            lastError = null
        )
        viewModelScope.launch {
            repository.submitCj1PrivacySafeDiagnostics(diagnostics)
                .onSuccess { receipt ->
                    if (cj1FeatureScopeIsCurrent(
                            generation,
                            diagnostics.organizationId,
                            diagnostics.deviceId
                        )
                    ) {
                        mutableCj1FeatureControlState.value =
                            mutableCj1FeatureControlState.value.copy(
                                busyOperation = null,
                                diagnosticReceipt = receipt,
                                statusMessage = "Privacy-safe diagnostics accepted.",
                                lastError = null
                            )
                    }
                }
                .onFailure { error ->
                    if (cj1FeatureScopeIsCurrent(
                            generation,
                            diagnostics.organizationId,
                            diagnostics.deviceId
                        )
                    ) {
                        mutableCj1FeatureControlState.value =
                            mutableCj1FeatureControlState.value.copy(
                                busyOperation = null,
                                lastError = safeAccountError(error)
                            )
                    }
                }
        }
    }

}
