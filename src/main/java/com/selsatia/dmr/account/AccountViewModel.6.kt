package com.selsatia.dmr.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class AccountViewModel(
    private val repository: AccountRepository,
) : ViewModel() {
    private val featureEnabled: Boolean = true
    private val talkgroupSelectionIntentGeneration = AtomicLong()

    /**
     * With no replay, an invite emitted while nobody collects is dropped; the one-slot buffer lets
     * emit return without waiting for a slow collector.
     */
    private val mutableCreatedInvites = MutableSharedFlow<LinkdTalkgroupInvite>(extraBufferCapacity = 1)
    fun createInvite(
        talkgroupId: String,
        email: String,
        role: LinkdTalkgroupRole,
        expiresInHours: Int = 24,
        maxUses: Int = 1,
    ) {
        viewModelScope.launch {
            // A null result ends the coroutine without emitting anything.
            val invite = repository.createInvite(
                talkgroupId = talkgroupId,
                email = email,
                role = role,
                expiresInHours = expiresInHours,
                maxUses = maxUses,
            ) ?: return@launch
            mutableCreatedInvites.emit(invite)
        }
    }

    fun revokeInvite(invite: LinkdTalkgroupInvite) {
        viewModelScope.launch { repository.revokeInvite(invite) }
    }

    fun leaveTalkgroup(talkgroupId: String) {
        // Incremented synchronously, before the launched leave request runs.
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.leaveTalkgroup(talkgroupId) }
    }

    fun removeMember(talkgroupId: String, userId: String) {
        viewModelScope.launch { repository.removeMember(talkgroupId, userId) }
    }

    fun changeMemberRole(talkgroupId: String, userId: String, role: LinkdTalkgroupRole) {
        viewModelScope.launch { repository.changeMemberRole(talkgroupId, userId, role) }
    }

    suspend fun maintainRadioDirectory(
        talkgroupId: String?,
        pollLiveState: Boolean = false,
        pollCallAlerts: Boolean = true,
    ) {
        if (!featureEnabled || talkgroupId.canonicalAccountTalkgroupId() == null) return
        // Suspends until every launched sync finishes; if one throws, its siblings are cancelled
        // and the error reaches the caller.
        coroutineScope {
            // One snapshot decides all three syncs, and the raw talkgroupId must equal the
            // selected id exactly.
            val current = state.value
            if (
                current.authentication != AccountAuthenticationState.SIGNED_IN ||
                current.selectedTalkgroupId != talkgroupId
            ) return@coroutineScope
            if (current.radioCapabilities.roster) {
                launch { repository.syncRoster(talkgroupId) }
            }
            if (pollLiveState && current.radioCapabilities.presence) {
                launch { repository.syncPresence(talkgroupId) }
            }
            if (pollCallAlerts && current.radioCapabilities.callAlerts.enabled) {
                launch { repository.syncCallAlerts(talkgroupId) }
            }
        }
    }

    fun sendCallAlert(targetUserId: String) {
        viewModelScope.launch { repository.sendCallAlert(targetUserId) }
    }

    fun acceptCallAlert(alertId: String) {
        viewModelScope.launch { repository.respondToCallAlert(alertId, AccountCallAlertDecision.ACCEPT) }
    }

}
