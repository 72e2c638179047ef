/*
 * Turns roster, capability, live-talk and call-alert snapshots into display state for a group
 * radio screen. universalRadioDirectoryUiState keeps only the roster of the selected group and
 * decides, from role rank and group permissions, which admin actions the local user may take on
 * each member. It then builds the active and restricted radio lists.
 * universalRadioExperienceUiState reuses a directory passed in or builds one, then adds the local
 * identity, a current talker that has not expired and pending call alerts split by direction.
 * Expiry checks use the `now` argument, so callers can fix the clock.
 */
package com.selsatia.dmr.core.ui

import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.model.LinkdCallAlertSnapshot
import com.selsatia.dmr.core.model.LinkdCallAlertState
import com.selsatia.dmr.core.model.LinkdDeviceBadge
import com.selsatia.dmr.core.model.LinkdMemberRestrictionState
import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdRadioCapabilities
import com.selsatia.dmr.core.model.LinkdRadioLiveState
import com.selsatia.dmr.core.model.LinkdRadioRosterSnapshot
import com.selsatia.dmr.core.model.LinkdTalkState
import com.selsatia.dmr.core.model.outranks
import java.time.Instant

/**
 * Verified known badges show plainly and unverified ones get a "• REPORTED" suffix, so an
 * unverified ANDROID reads "ANDROID • REPORTED". UNKNOWN always shows "DEVICE", whatever the
 * verified flag says.
 */
fun UniversalRadioIdentityUi.operatorDeviceLabel(): String {
    val badge = when (deviceBadge) {
        LinkdDeviceBadge.CJ1 -> "CJ-1"
        LinkdDeviceBadge.ANDROID -> "ANDROID"
        LinkdDeviceBadge.WEB -> "WEB"
        LinkdDeviceBadge.UNKNOWN -> "DEVICE"
    }
    return when {
        deviceBadge == LinkdDeviceBadge.UNKNOWN -> badge
        deviceBadgeVerified -> badge
        else -> "$badge • REPORTED"
    }
}

/**
 * Returns null when no RF DMR ID is set. Otherwise the ID is always labelled self-set and
 * unverified.
 */
fun UniversalRadioIdentityUi.rfDmrProfileLabel(): String? {
    val id = rfDmrId ?: return null
    return "RF DMR PROFILE ID $id • SELF-SET / UNVERIFIED"
}

fun universalRadioDirectoryUiState(
    selectedGroupId: String?,
    localUserId: String?,
    capabilities: LinkdRadioCapabilities,
    roster: LinkdRadioRosterSnapshot?,
): UniversalRadioDirectoryUiState {
    // A roster for a group other than the selected one is dropped, so every derived list below
    // becomes empty and the group fields become null. The group ID still falls back to
    // selectedGroupId.
    val currentRoster = roster?.takeIf { it.group.id == selectedGroupId }
    // Admin actions come from the group's permissions only when the admin feature is enabled and
    // the caller's group role is in the required set. Otherwise the set is empty, which also turns
    // off the restricted list.
    val allowedActions = currentRoster?.takeIf {
        capabilities.adminActions.enabled &&
            it.group.role in capabilities.adminActions.requiresGroupRole
    }?.group?.permissions?.allowedAdminActions
        ?: emptySet()
    val actorRole = currentRoster?.group?.role

    val activeRadios = currentRoster?.activeMembers()?.map { member ->
        val isSelf = member.identity.userId == localUserId
        // Actions are offered only on members whose role the actor's role outranks, and never on
        // the local user.
        val isOutrankedTarget = actorRole != null && actorRole.outranks(member.role)
        val actions = if (isSelf || !isOutrankedTarget) {
            emptyList()
        } else {
            // Actions keep enum declaration order. RESTORE stays only for a member whose
            // restriction state is SUSPENDED.
            LinkdAdminActionType.entries.filter {
                it in allowedActions &&
                    !(it == LinkdAdminActionType.RESTORE && member.restriction?.state != LinkdMemberRestrictionState.SUSPENDED)
            }
        }
        // A call alert needs the capability enabled and a target that is not the local user and
        // not OFFLINE. IDLE members can still be alerted.
        UniversalActiveRadioUi(
            identity = UniversalRadioIdentityUi(
                userId = member.identity.userId,
                displayName = member.identity.displayName,
                linkdRadioId = member.identity.linkdRadioId,
                rfDmrId = member.identity.rfDmrId,
                deviceBadge = member.deviceBadge,
                deviceBadgeVerified = member.deviceBadgeVerified,
            ),
            roleLabel = member.role.name,
            presenceLabel = when {
                // TALKING takes precedence over presence. Any status other than ONLINE or IDLE
                // displays as OFFLINE.
                member.talkState == LinkdTalkState.TALKING -> "TALKING"
                member.presence.status == LinkdPresenceStatus.ONLINE -> "ONLINE"
                member.presence.status == LinkdPresenceStatus.IDLE -> "IDLE"
                else -> "OFFLINE"
            },
            talking = member.talkState == LinkdTalkState.TALKING,
            canSendCallAlert = capabilities.callAlerts.enabled &&
                !isSelf &&
                member.presence.status != LinkdPresenceStatus.OFFLINE,
            allowedAdminActions = actions,
        )
    } ?: emptyList()

    // The restricted list exists only when RESTORE is among the allowed actions.
    val restrictedRadios = if (LinkdAdminActionType.RESTORE !in allowedActions) {
        emptyList()
    } else {
        // Suspended members are still on the roster, so restoring them is not a membership
        // restore. Rank and self checks match the active list.
        val activeBans = currentRoster?.members.orEmpty()
            .asSequence()
            .filter {
                it.identity.userId != localUserId &&
                    it.restriction?.state == LinkdMemberRestrictionState.SUSPENDED &&
                    actorRole != null && actorRole.outranks(it.role)
            }
            .map {
                UniversalRestrictedRadioUi(
                    identity = UniversalRadioIdentityUi(
                        userId = it.identity.userId,
                        displayName = it.identity.displayName,
                        linkdRadioId = it.identity.linkdRadioId,
                        rfDmrId = it.identity.rfDmrId,
                        deviceBadge = it.deviceBadge,
                        deviceBadgeVerified = it.deviceBadgeVerified,
                    ),
                    roleLabel = it.role.name,
                    restrictionLabel = "SUSPENDED",
                    membershipRestore = false,
                    allowedAdminActions = listOf(LinkdAdminActionType.RESTORE),
                )
            }
        // Restricted subjects carry no device data, so their badge is UNKNOWN and unverified, and
        // restoring them restores membership. Suspended entries come first, so distinctBy keeps
        // the SUSPENDED row when a user ID appears in both lists. The combined result is capped at
        // 250 rows.
        val bannedSubjects = currentRoster?.group?.restrictedSubjects.orEmpty()
            .asSequence()
            .filter {
                it.identity.userId != localUserId &&
                    actorRole != null && actorRole.outranks(it.role)
            }
            .map {
                UniversalRestrictedRadioUi(
                    identity = UniversalRadioIdentityUi(
                        userId = it.identity.userId,
                        displayName = it.identity.displayName,
                        linkdRadioId = it.identity.linkdRadioId,
                        rfDmrId = it.identity.rfDmrId,
                        deviceBadge = LinkdDeviceBadge.UNKNOWN,
                        deviceBadgeVerified = false,
                    ),
                    roleLabel = it.role.name,
                    restrictionLabel = "BANNED",
                    membershipRestore = true,
                    allowedAdminActions = listOf(LinkdAdminActionType.RESTORE),
                )
            }
        (activeBans + bannedSubjects)
            .distinctBy { it.identity.userId }
            .take(250)
            .toList()
    }

    // The preview is the first four active radios in roster order, while the total counts all of
    // them. With seven active radios the preview shows four and the total is 7.
    return UniversalRadioDirectoryUiState(
        groupId = currentRoster?.group?.id ?: selectedGroupId,
        groupName = currentRoster?.group?.name,
        groupRoleLabel = currentRoster?.group?.role?.name,
        activeRadios = activeRadios,
        activeRadioPreview = activeRadios.take(4),
        activeRadioTotal = activeRadios.size,
        restrictedRadios = restrictedRadios,
    )
}

/**
 * Callers that already hold a directory state can pass it in to skip rebuilding it from the
 * roster.
 */
fun universalRadioExperienceUiState(
    selectedGroupId: String?,
    localUserId: String?,
    localDisplayName: String?,
    localLinkdRadioId: Int?,
    localRfDmrId: Int?,
    localDeviceBadge: LinkdDeviceBadge,
    localDeviceBadgeVerified: Boolean,
    capabilities: LinkdRadioCapabilities,
    roster: LinkdRadioRosterSnapshot?,
    liveState: LinkdRadioLiveState?,
    callAlerts: LinkdCallAlertSnapshot?,
    now: Instant = Instant.now(),
    directoryState: UniversalRadioDirectoryUiState? = null,
    adminRecovery: UniversalAdminRecoveryUi? = null,
): UniversalRadioExperienceUiState {
    // When directoryState is supplied, roster and capabilities do not affect the directory fields.
    // Capabilities still decide callAlertsAvailable.
    val directory = directoryState ?: universalRadioDirectoryUiState(
        selectedGroupId = selectedGroupId,
        localUserId = localUserId,
        capabilities = capabilities,
        roster = roster,
    )
    // The talker is shown only for the selected group, only when it is not the local user and only
    // while expiresAt is strictly after now. An expiry equal to now hides it.
    val currentTalker = liveState?.currentTalker
        ?.takeIf { it.groupId == selectedGroupId && it.identity.userId != localUserId && it.expiresAt.isAfter(now) }
        ?.let {
            UniversalCurrentTalkerUi(
                identity = UniversalRadioIdentityUi(
                    userId = it.identity.userId,
                    displayName = it.identity.displayName,
                    linkdRadioId = it.identity.linkdRadioId,
                    rfDmrId = it.identity.rfDmrId,
                    deviceBadge = it.deviceBadge,
                    deviceBadgeVerified = it.deviceBadgeVerified,
                ),
                destinationLabel = "GROUP / ${it.groupName}",
            )
        }

    // The cap of 20 applies before the split by direction, so incoming and outgoing alerts share
    // it. With 25 pending, unexpired alerts in the group, only the first 20 in snapshot order are
    // considered.
    val activeCallAlerts = callAlerts?.alerts
        .orEmpty()
        .asSequence()
        .filter { it.groupId == selectedGroupId && it.state == LinkdCallAlertState.PENDING && it.expiresAt.isAfter(now) }
        .take(20)
        .toList()

    return UniversalRadioExperienceUiState(
        localIdentity = if (localUserId != null && localDisplayName != null && localLinkdRadioId != null) {
            // The local identity is built only when the user ID, display name and Linkd radio ID
            // are all present. The RF DMR ID may still be null.
            UniversalRadioIdentityUi(
                userId = localUserId,
                displayName = localDisplayName,
                linkdRadioId = localLinkdRadioId,
                rfDmrId = localRfDmrId,
                deviceBadge = localDeviceBadge,
                deviceBadgeVerified = localDeviceBadgeVerified,
            )
        } else {
            null
        },
        groupId = directory.groupId,
        groupName = directory.groupName,
        groupRoleLabel = directory.groupRoleLabel,
        currentTalker = currentTalker,
        activeRadios = directory.activeRadios,
        activeRadioPreview = directory.activeRadioPreview,
        activeRadioTotal = directory.activeRadioTotal,
        incomingCallAlerts = activeCallAlerts
            .asSequence()
            .filter { it.target.userId == localUserId }
            .map {
                // Incoming alerts are those targeting the local user. The sender's RF DMR ID is
                // always left null in alert identities.
                UniversalIncomingCallAlertUi(
                    id = it.id,
                    sender = UniversalRadioIdentityUi(
                        userId = it.sender.userId,
                        displayName = it.sender.displayName,
                        linkdRadioId = it.sender.linkdRadioId,
                        rfDmrId = null,
                        deviceBadge = it.sender.deviceBadge,
                        deviceBadgeVerified = it.sender.deviceBadgeVerified,
                    ),
                )
            }
            .toList(),
        outgoingCallAlerts = activeCallAlerts
            .asSequence()
            .filter { it.sender.userId == localUserId }
            .map {
                // Outgoing alerts are those sent by the local user. An alert whose sender and
                // target are both the local user shows in both lists.
                UniversalOutgoingCallAlertUi(
                    id = it.id,
                    target = UniversalRadioIdentityUi(
                        userId = it.target.userId,
                        displayName = it.target.displayName,
                        linkdRadioId = it.target.linkdRadioId,
                        rfDmrId = null,
                        deviceBadge = it.target.deviceBadge,
                        deviceBadgeVerified = it.target.deviceBadgeVerified,
                    ),
                )
            }
            .toList(),
        restrictedRadios = directory.restrictedRadios,
        callAlertsAvailable = capabilities.callAlerts.enabled,
        adminRecovery = adminRecovery,
    )
}
