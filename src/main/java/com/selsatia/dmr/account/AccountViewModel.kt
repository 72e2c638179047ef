package com.selsatia.dmr.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selsatia.dmr.core.identity.SignedConfigurationReceiptStore
import com.selsatia.dmr.core.identity.SignedConfigurationVerifier
import com.selsatia.dmr.feature.cellular.OperationsPath
import com.selsatia.dmr.feature.cellular.OperationsPathHealth
import com.selsatia.dmr.feature.cellular.OperationsPathSnapshot
import com.selsatia.dmr.feature.cellular.OperationsUiState
import com.selsatia.dmr.feature.cellular.OperationsV2UiState
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountViewModel @Inject constructor(
    private val repository: AccountRepository,
    private val cellularEngine: AccountCellularPttEngineV1,
    private val signedConfigurationVerifier: SignedConfigurationVerifier,
    private val signedConfigurationReceiptStore: SignedConfigurationReceiptStore
) : ViewModel() {

    val featureEnabled = true

    val state: StateFlow<AccountClientState> = repository.state

    val cellularAuthorization: StateFlow<AccountCellularAuthorization> =
        repository.cellularAuthorization

    private val mutableOperationsState = MutableStateFlow(OperationsUiState.unavailable)
    val operationsState: StateFlow<OperationsUiState> = mutableOperationsState.asStateFlow()
    private val mutableOperationsV2State = MutableStateFlow(OperationsV2UiState.unavailable)
    val operationsV2State: StateFlow<OperationsV2UiState> = mutableOperationsV2State.asStateFlow()
    private val mutableCj1FeatureControlState = MutableStateFlow(Cj1FeatureControlState())
    val cj1FeatureControlState: StateFlow<Cj1FeatureControlState> = mutableCj1FeatureControlState.asStateFlow()
    private var confirmedProfessionalV2Mutation: ProfessionalV2MutationState? = null
    private var pendingProfessionalCreate: ProfessionalCreateRequestState? = null
    private var pendingProfessionalV2Mutation: ProfessionalV2MutationState? = null

    val cellularMediaStatus: StateFlow<AccountCellularMediaStatus> = cellularEngine.mediaStatus
    private val professionalV2AccessGeneration = AtomicLong(1)
    private val cj1FeatureAccessGeneration = AtomicLong(1)
    private val talkgroupSelectionIntentGeneration = AtomicLong(1)
    /**
     * One extra buffer slot lets a non-suspending emit succeed while a collector is still handling
     * the previous invite. With no collector and no replay, an emitted invite is not kept.
     */
    private val mutableCreatedInvites = MutableSharedFlow<LinkdTalkgroupInvite>(extraBufferCapacity = 1)
    val createdInvites: SharedFlow<LinkdTalkgroupInvite> = mutableCreatedInvites.asSharedFlow()

    init {
        // Restores the session once per ViewModel instance.
        viewModelScope.launch { repository.restore() }
    }

    fun signUp(inviteToken: String, email: String, linkdId: String, displayName: String, password: String) {
        if (!featureEnabled) return
        abandonProfessionalCreateRequest()
        abandonCj1FeatureScope()
        // Bumped synchronously, before the coroutine starts, so the new value is in place before
        // the repository call runs.
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch {
            repository.signUp(inviteToken, email, linkdId, displayName, password)
        }
    }

    fun signIn(email: String, password: String) {
        if (!featureEnabled) return
        abandonProfessionalCreateRequest()
        abandonCj1FeatureScope()
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.signIn(email, password) }
    }

    fun signOut() {
        abandonProfessionalCreateRequest()
        abandonCj1FeatureScope()
        // Sign-out skips the featureEnabled check, so it runs whatever that flag holds.
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.signOut() }
    }
    fun refresh() {
        viewModelScope.launch {
            repository.refresh()
        }
    }
    fun refreshBusiness() {
        if (!featureEnabled) return
        viewModelScope.launch { repository.refreshBusiness() }
    }

    fun setProfessionalOperationsPath(
        path: OperationsPathSnapshot,
        authorizedTalkgroupId: String,
        hasCurrentAuthorizationLease: Boolean
    ) {
        val current = mutableOperationsState.value
        // Authorization needs all three: a cellular path, READY health and a current lease. Any
        // other combination falls through to the reset below.
        if (
            path.path == OperationsPath.CELLULAR &&
            path.health == OperationsPathHealth.READY &&
            hasCurrentAuthorizationLease
        ) {
            // Copies the current state, so fields other than these three stay as they were.
            mutableOperationsState.value = current.copy(
                path = path,
                authorizedTalkgroupId = authorizedTalkgroupId,
                isAuthorized = true
            )
            return
        }
        // Only the new path is kept. The talkgroup id and authorization from the previous state
        // are dropped, so a path that is not ready never keeps an earlier grant.
        mutableOperationsState.value = OperationsUiState.unavailable.copy(path = path)
    }

    fun clearProfessionalOperations(error: String? = null) {
        mutableOperationsState.value = unavailableProfessionalOperationsState(error)
    }

    fun clearProfessionalOperationsV2(error: String? = null) {
        // The generation moves before the state is replaced.
        professionalV2AccessGeneration.incrementAndGet()
        mutableOperationsV2State.value = OperationsV2UiState.unavailable.copy(error = error)
    }

    /**
     * Clears pending and confirmed mutations and bumps the generation. The V2 UI state itself is
     * left as is.
     */
    private fun abandonProfessionalCreateRequest() {
        pendingProfessionalCreate = null
        pendingProfessionalV2Mutation = null
        confirmedProfessionalV2Mutation = null
        professionalV2AccessGeneration.incrementAndGet()
    }

    private fun abandonCj1FeatureScope() {
        cj1FeatureAccessGeneration.incrementAndGet()
        mutableCj1FeatureControlState.value = Cj1FeatureControlState()
    }

    private companion object {
        @Deprecated("No longer used.")
        const val DEFAULT_CALL_ALERT_POLL_MILLIS = 3_000L

        @Deprecated("No longer used.")
        const val DEFAULT_LIVE_STATE_POLL_MILLIS = 1_000L

        @Deprecated("No longer used.")
        const val DEFAULT_ROSTER_POLL_MILLIS = 5_000L
    }
}
