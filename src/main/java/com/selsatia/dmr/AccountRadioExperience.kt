package com.selsatia.dmr

import com.selsatia.dmr.account.AccountClientState
import com.selsatia.dmr.core.model.LinkdDeviceBadge
import com.selsatia.dmr.core.ui.UniversalAdminRecoveryPhase
import com.selsatia.dmr.core.ui.UniversalAdminRecoveryUi
import com.selsatia.dmr.core.ui.UniversalRadioExperienceUiState
import com.selsatia.dmr.core.ui.universalRadioExperienceUiState
import com.selsatia.dmr.feature.lastheard.LastHeardCallAlertTarget

/** The radio home's directory and call alerts for the account's selected talkgroup; this app reports an Android device. */
internal fun AccountClientState.radioExperience(): UniversalRadioExperienceUiState = universalRadioExperienceUiState(
    selectedGroupId = selectedTalkgroupId,
    localUserId = user?.id,
    localDisplayName = user?.displayName,
    localLinkdRadioId = user?.linkdRadioId,
    localRfDmrId = user?.rfDmrId,
    localDeviceBadge = LinkdDeviceBadge.ANDROID,
    localDeviceBadgeVerified = false,
    capabilities = radioCapabilities,
    roster = roster,
    liveState = liveState,
    callAlerts = callAlerts,
    adminRecovery = adminRecovery?.let { recovery ->
        UniversalAdminRecoveryUi(
            phase = UniversalAdminRecoveryPhase.valueOf(recovery.phase.name),
            groupLabel = talkgroups.firstOrNull { it.id == recovery.talkgroupId }?.name,
            actionLabel = recovery.action?.name,
            targetLabel = roster?.members?.firstOrNull { it.identity.userId == recovery.targetUserId }?.identity?.displayName,
            message = recovery.message,
            retryAvailable = recovery.retryAvailable,
        )
    },
)

/** Last Heard's call alert targets: members of the selected talkgroup's roster with a self-set RF DMR profile ID. */
internal fun AccountClientState.lastHeardCallAlertTargets(): List<LastHeardCallAlertTarget> =
    roster?.members.orEmpty().mapNotNull { member ->
        member.identity.rfDmrId?.let { rfDmrId ->
            LastHeardCallAlertTarget(
                rfDmrProfileId = rfDmrId,
                userId = member.identity.userId,
                displayName = member.identity.displayName,
                linkdRadioId = member.identity.linkdRadioId,
                deviceBadge = member.deviceBadge,
                deviceBadgeVerified = member.deviceBadgeVerified,
            )
        }
    }
