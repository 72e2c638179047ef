package com.selsatia.dmr.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selsatia.dmr.feature.cellular.OperationsActionResult
import com.selsatia.dmr.feature.cellular.OperationsIncident
import com.selsatia.dmr.feature.cellular.OperationsUiState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AccountViewModel(
    private val repository: AccountRepository,
    value: Boolean,
) : ViewModel() {
    val state: StateFlow<AccountClientState> = repository.state

    private val featureEnabled = value

    private val mutableOperationsState = MutableStateFlow(
        OperationsUiState(
            isBusinessSession = value && state.value.businessSession != null,
        )
    )

    // Bumped on every talkgroup selection intent so that stale cellular connect
    // selection snapshots are rejected.
    private val talkgroupSelectionIntentGeneration = AtomicLong(0L)

    private companion object

    private fun applyProfessionalAction(result: OperationsActionResult) {
        val incident: OperationsIncident? = bindProfessionalIncidentToSnapshot(
            result.incident,
            mutableOperationsState.value.destinations,
        )
        // An incident that cannot bind to the current destinations is dropped in favour of a
        // refresh, and its media-stop notice is skipped too.
        if (incident == null) {
            refreshProfessionalOperationsFromCurrentLease()
            return
        }
        applyProfessionalIncident(incident)
        val mediaStop = result.mediaStop
        if (mediaStop != null) {
            mutableOperationsState.value = mutableOperationsState.value.copy(
                notice = professionalMediaStopNotice(mediaStop),
            )
        }
    }

    fun acceptBusinessInvitation(token: String) {
        if (!featureEnabled) return
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.acceptBusinessInvitation(token) }
    }

    fun selectBusinessProperty(organizationId: String, propertyId: String) {
        if (!featureEnabled) return
        viewModelScope.launch { repository.selectBusinessProperty(organizationId, propertyId) }
    }

    fun selectBusinessTalkgroup(talkgroupId: String, onSelectionComplete: (Boolean) -> Unit = {}) {
        // The callback still fires, with false, when the feature is off.
        if (!featureEnabled) {
            onSelectionComplete(false)
            return
        }
        // Bumped before the launch, so any snapshot taken earlier fails
        // acceptsCellularConnectSelection.
        talkgroupSelectionIntentGeneration.incrementAndGet()
        // UNDISPATCHED runs the repository call in the caller's frame up to its first suspension,
        // so it starts before this function returns.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.selectBusinessTalkgroup(talkgroupId)
            onSelectionComplete(
                businessTalkgroupSelectionReadyForNavigation(
                    state.value,
                    repository.cellularAuthorization.value,
                    talkgroupId,
                )
            )
        }
    }

    fun removeDevice(deviceId: String) {
        viewModelScope.launch { repository.removeDevice(deviceId) }
    }

    fun createTalkgroup(name: String, description: String?) {
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.createTalkgroup(name, description) }
    }

    fun acceptInvite(token: String) {
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.acceptInvite(token) }
    }

    fun selectTalkgroup(talkgroupId: String) {
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.selectTalkgroup(talkgroupId) }
    }

    /**
     * Null when the selected id has no canonical form; the generation read here is what later
     * checks compare against.
     */
    internal fun cellularConnectSelectionSnapshot():
        AccountCellularSelectionSnapshot? =
        canonicalAccountTalkgroupId(state.value.selectedTalkgroupId)?.let { canonicalId ->
            AccountCellularSelectionSnapshot(
                canonicalTalkgroupId = canonicalId,
                selectionIntentGeneration = talkgroupSelectionIntentGeneration.get(),
            )
        }

    /**
     * Both parts must match, so selecting the same talkgroup again still bumps the generation and
     * rejects an older snapshot.
     */
    internal fun acceptsCellularConnectSelection(
        snapshot: AccountCellularSelectionSnapshot,
    ): Boolean =
        talkgroupSelectionIntentGeneration.get() == snapshot.selectionIntentGeneration &&
            canonicalAccountTalkgroupId(state.value.selectedTalkgroupId) ==
            snapshot.canonicalTalkgroupId

    internal suspend fun revalidateSelectedTalkgroupForCellularConnect(
        snapshot: AccountCellularSelectionSnapshot,
    ): Result<AccountCellularConnectAuthorizationReceipt> {
        // Rejects before any repository call if the generation or canonical id moved since the
        // snapshot was taken.
        if (!acceptsCellularConnectSelection(snapshot)) {
            return Result.failure(
                IllegalStateException(
                    "The selected private group changed. Tap Connect again."
                )
            )
        }
        // The repository call suspends, so the selection is checked again inside mapCatching, and
        // a throw there becomes a failed Result instead of escaping.
        return repository.revalidateSelectedTalkgroupForCellularConnect(
            snapshot.canonicalTalkgroupId
        ).mapCatching { receipt ->
            if (!acceptsCellularConnectSelection(snapshot)) {
                throw IllegalStateException(
                    "The selected private group changed. Tap Connect again."
                )
            }
            // A receipt naming another talkgroup fails even when the local selection is unchanged.
            if (receipt.canonicalTalkgroupId != snapshot.canonicalTalkgroupId) {
                throw IllegalStateException(
                    "The server authorized a different private group."
                )
            }
            receipt
        }
    }

}
