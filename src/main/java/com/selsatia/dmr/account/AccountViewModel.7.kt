package com.selsatia.dmr.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selsatia.dmr.core.identity.SignedConfigurationReceiptStore
import com.selsatia.dmr.core.model.LinkdAdminActionType
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Actions are launched in viewModelScope, so they are cancelled when this ViewModel is cleared.
 */
class AccountViewModel(
    private val repository: AccountRepository,
    private val signedConfigurationReceiptStore: SignedConfigurationReceiptStore,
    private val featureEnabled: Boolean,
) : ViewModel() {
    private val _state = MutableStateFlow(AccountClientState())
    val state: StateFlow<AccountClientState> = _state.asStateFlow()
    private val mutableCj1FeatureControlState = MutableStateFlow(Cj1FeatureControlState())
    private val cj1FeatureAccessGeneration = AtomicLong()

    fun declineCallAlert(alertId: String) {
        viewModelScope.launch { repository.respondToCallAlert(alertId, AccountCallAlertDecision.DECLINE) }
    }

    fun cancelCallAlert(alertId: String) {
        viewModelScope.launch { repository.cancelCallAlert(alertId) }
    }

    fun performAdminAction(
        expectedTalkgroupId: String,
        action: LinkdAdminActionType,
        targetUserId: String,
        reason: String,
        suspendSeconds: Int? = null,
        targetDeviceId: String? = null,
    ) {
        viewModelScope.launch {
            repository.performAdminAction(
                expectedTalkgroupId = expectedTalkgroupId,
                action = action,
                targetUserId = targetUserId,
                reason = reason,
                suspendSeconds = suspendSeconds,
                targetDeviceId = targetDeviceId,
            )
        }
    }

    fun reconcilePendingAdminAction() {
        viewModelScope.launch { repository.reconcilePendingAdminAction() }
    }

    fun retryPendingAdminAction() {
        viewModelScope.launch { repository.retryPendingAdminAction() }
    }

    fun refreshCj1Features(organizationId: String) {
        // With the feature off this is a no-op and leaves the current state untouched.
        if (!featureEnabled) return
        // Exactly one device must be marked current; none or several count as missing.
        val deviceId = state.value.devices.singleOrNull { it.current }?.id
        if (deviceId == null) {
            clearCj1Features("A current authenticated device is required.")
            return
        }
        // The generation is taken before launching, and each later write checks it, so a newer
        // refresh or a clear drops this result.
        val generation = cj1FeatureAccessGeneration.incrementAndGet()
        // This runs synchronously, so the pending configuration is hidden and the old error
        // cleared before the read starts.
        mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
            refreshState = Cj1FeatureOperation.REFRESH,
            pendingConfigurationVisible = false,
            lastError = null,
        )
        viewModelScope.launch {
            val result = repository.cj1FeatureSnapshot(organizationId)
            result.onFailure {
                if (cj1FeatureScopeIsCurrent(generation, organizationId, deviceId)) {
                    // On failure the snapshot is dropped, but an existing pending receipt is kept
                    // and stays visible.
                    mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
                        snapshot = null,
                        refreshState = null,
                        lastError = it.safeAccountError(),
                        pendingConfigurationVisible = mutableCj1FeatureControlState.value.pendingConfigurationReceipt != null,
                    )
                }
            }.onSuccess { data ->
                val durableReceipts = runCatching {
                    // The receipt read happens before the currency check, so a clear made during
                    // this read still blocks the write below.
                    signedConfigurationReceiptStore.pendingForScope(organizationId, deviceId)
                }
                // A newer refresh or a clear has superseded this one.
                if (!cj1FeatureScopeIsCurrent(generation, organizationId, deviceId)) return@onSuccess
                // If receipts cannot be read, recorders are emptied and the pending configuration
                // stays hidden, keeping signed-configuration controls locked.
                durableReceipts.onFailure {
                    mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
                        snapshot = data.copy(recorders = emptyList()),
                        refreshState = null,
                        lastError = "Signed configuration controls stayed locked because durable receipt recovery is unavailable: ${it.safeAccountError()}",
                        pendingConfigurationVisible = false,
                    )
                }.onSuccess { receipts ->
                    val receipt = receipts.firstOrNull()?.toAccountPendingReceipt()
                    mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
                        snapshot = data,
                        refreshState = null,
                        lastError = null,
                        pendingConfigurationReceipt = receipt,
                        pendingConfigurationVisible = true,
                        statusMessage = if (receipt == null) "CJ-1 controls refreshed." else "A durable signed-configuration receipt is ready to retry.",
                    )
                }
            }
        }
    }

    /**
     * Clears every CJ-1 boundary synchronously and advances the feature epoch.
     * Any in-flight read that subsequently resolves is unable to repopulate the state.
     */
    fun clearCj1Features(error: String? = null) {
        cj1FeatureAccessGeneration.incrementAndGet()
        // A fresh state replaces the old one, dropping the snapshot, receipt and status message,
        // not only the error.
        mutableCj1FeatureControlState.value = Cj1FeatureControlState(lastError = error)
    }
}
