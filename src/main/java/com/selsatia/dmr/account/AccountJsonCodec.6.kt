package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdActiveDevice
import com.selsatia.dmr.core.model.LinkdAdminActionsCapability
import com.selsatia.dmr.core.model.LinkdCallAlertCapability
import com.selsatia.dmr.core.model.LinkdCallAlertDelivery
import com.selsatia.dmr.core.model.LinkdDeviceBadge
import com.selsatia.dmr.core.model.LinkdDeviceCapability
import com.selsatia.dmr.core.model.LinkdMemberRestriction
import com.selsatia.dmr.core.model.LinkdMemberRestrictionState
import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdPrivateCallingCapability
import com.selsatia.dmr.core.model.LinkdRadioCapabilities
import com.selsatia.dmr.core.model.LinkdRadioIdentity
import com.selsatia.dmr.core.model.LinkdRestrictedSubject
import com.selsatia.dmr.core.model.LinkdRosterMember
import com.selsatia.dmr.core.model.LinkdRosterPresence
import com.selsatia.dmr.core.model.LinkdRosterRole
import com.selsatia.dmr.core.model.LinkdTalkState
import org.json.JSONObject

internal class AccountJsonCodec {
    /**
     * Unlike parseDevice, this function makes no key-set check. Only the listed fields are read.
     */
    private fun parseUser(value: JSONObject, requireRadioIdentity: Boolean): LinkdAccountUser = LinkdAccountUser(
        id = value.requiredString("id"),
        email = value.requiredString("email"),
        linkdId = value.requiredString("linkdId"),
        displayName = value.requiredString("displayName"),
        accessVerified = value.requiredBoolean("accessVerified"),
        emailVerified = value.requiredBoolean("emailVerified"),
        createdAt = value.requiredString("createdAt"),
        linkdRadioId = if (requireRadioIdentity) {
            // When requireRadioIdentity is true, a missing linkdRadioId fails the parse. Otherwise
            // it may be absent. In both cases a present value must fall within
            // LINKD_RADIO_ID_RANGE.
            value.requiredInt("linkdRadioId", LinkdRadioIdentity.LINKD_RADIO_ID_RANGE)
        } else {
            value.optionalInt("linkdRadioId", LinkdRadioIdentity.LINKD_RADIO_ID_RANGE)
        },
        rfDmrId = value.optionalInt("rfDmrId", LinkdRadioIdentity.RF_DMR_ID_RANGE),
    )

    /**
     * The key list and the constructor below must change together, because every listed key is
     * read. deviceType and deviceBadge both resolve against LinkdDeviceBadge, but each reports its
     * own error code.
     */
    private fun parseDevice(value: JSONObject): LinkdAccountDevice { value.requireExactKeys(setOf("id", "installationId", "name", "platform", "appVersion", "lastSeenAt", "createdAt", "current", "deviceType", "deviceBadge", "deviceBadgeVerified", "capabilities"))
        return LinkdAccountDevice(
        id = value.requiredString("id"),
        installationId = value.requiredString("installationId"),
        name = value.requiredString("name"),
        platform = value.requiredString("platform"),
        appVersion = value.optionalString("appVersion"),
        lastSeenAt = value.requiredString("lastSeenAt"),
        createdAt = value.requiredString("createdAt"),
        current = value.requiredBoolean("current"),
        deviceType = value.requiredString("deviceType").let { wire -> LinkdDeviceBadge.entries.find { it.name == wire } ?: throw AccountProtocolException("ACCOUNT_DEVICE_TYPE_INVALID") },
        deviceBadge = value.requiredString("deviceBadge").let { wire -> LinkdDeviceBadge.entries.find { it.name == wire } ?: throw AccountProtocolException("ACCOUNT_DEVICE_BADGE_INVALID") },
        deviceBadgeVerified = value.requiredBoolean("deviceBadgeVerified"),
        capabilities = value.requiredArray("capabilities").strings().map { wire -> LinkdDeviceCapability.entries.find { it.name == wire } ?: throw AccountProtocolException("ACCOUNT_DEVICE_CAPABILITY_INVALID") }.toSet(),
    ) }

    private fun parseTalkgroup(value: JSONObject): LinkdCloudTalkgroup = LinkdCloudTalkgroup(
        id = value.requiredString("id"),
        name = value.requiredString("name"),
        description = value.optionalStringAllowBlank("description"),
        role = LinkdTalkgroupRole.fromWire(value.requiredString("role")),
        memberCount = value.requiredInt("memberCount", 1..1_000_000),
        createdAt = value.requiredString("createdAt"),
    )

    private fun parseMember(value: JSONObject): LinkdTalkgroupMember = LinkdTalkgroupMember(
        userId = value.requiredString("userId"),
        linkdId = value.requiredString("linkdId"),
        displayName = value.requiredString("displayName"),
        role = LinkdTalkgroupRole.fromWire(value.requiredString("role")),
        joinedAt = value.requiredString("joinedAt"),
    )

    /**
     * The three nested objects are key-checked before any field is read, so a bad sub-object fails
     * before the result is built.
     */
    private fun parseRadioCapabilities(value: JSONObject): LinkdRadioCapabilities { value.requireExactKeys(setOf("roster", "presence", "callAlerts", "privateCalling", "adminActions"))
        val callAlerts = value.requiredExactObject("callAlerts", setOf("enabled", "delivery"))
        val privateCalling = value.requiredExactObject("privateCalling", setOf("enabled", "reason"))
        val adminActions = value.requiredExactObject("adminActions", setOf("enabled", "requiresGroupRole"))
        return LinkdRadioCapabilities(
        roster = value.requiredBoolean("roster"),
        presence = value.requiredBoolean("presence"),
        callAlerts = LinkdCallAlertCapability(
            enabled = callAlerts.requiredBoolean("enabled"),
            delivery = callAlerts.requiredString("delivery")
                .let { wire -> LinkdCallAlertDelivery.values().find { it.name == wire } }
                ?: throw AccountProtocolException("ACCOUNT_CALL_ALERT_DELIVERY_INVALID"),
        ),
        privateCalling = LinkdPrivateCallingCapability(
            enabled = privateCalling.requiredBoolean("enabled"),
            reason = privateCalling.requiredBoundedString("reason", 3..120),
        ),
        adminActions = LinkdAdminActionsCapability(
            enabled = adminActions.requiredBoolean("enabled"),
            requiresGroupRole = adminActions.requiredArray("requiresGroupRole")
                .strings()
                .map { wire ->
                    LinkdRosterRole.values().find { it.name == wire }
                        ?: throw AccountProtocolException("ACCOUNT_ROSTER_ROLE_INVALID")
                }
                .toSet(),
        ),
    ) }

    private fun parseRosterMember(value: JSONObject): LinkdRosterMember {
        // The nine required keys must be present. activeDevices and restriction may be left out.
        value.requireAllowedKeys(
            required = setOf(
                "userId",
                "displayName",
                "linkdRadioId",
                "rfDmrId",
                "role",
                "presence",
                "talkState",
                "deviceBadge",
                "deviceBadgeVerified",
            ),
            optional = setOf("activeDevices", "restriction"),
        )
        // lastSeenAt is read as optional, so a member with no last-seen time still parses.
        val presence = value.requiredExactObject(
            "presence",
            setOf("status", "lastSeenAt"),
        )
        return LinkdRosterMember(
            identity = LinkdRadioIdentity(
                linkdUserId = value.requiredCanonicalUuid("userId"),
                displayName = value.requiredBoundedString("displayName", 2..50),
                linkdRadioId = value.requiredInt(
                    "linkdRadioId",
                    LinkdRadioIdentity.LINKD_RADIO_ID_RANGE,
                ),
                rfDmrId = value.optionalInt(
                    "rfDmrId",
                    LinkdRadioIdentity.RF_DMR_ID_RANGE,
                ),
            ),
            role = value.requiredString("role")
                .let { role ->
                    LinkdRosterRole.values().find { it.name == role }
                        ?: throw AccountProtocolException(
                            "ACCOUNT_ROSTER_ROLE_INVALID",
                        )
                },
            presence = LinkdRosterPresence(
                status = presence.requiredString("status")
                    .let { status ->
                        LinkdPresenceStatus.values().find { it.name == status }
                            ?: throw AccountProtocolException(
                                "ACCOUNT_PRESENCE_STATUS_INVALID",
                            )
                    },
                lastSeenAt = presence.optionalInstant("lastSeenAt"),
            ),
            talkState = value.requiredString("talkState")
                .let { state ->
                    LinkdTalkState.values().find { it.name == state }
                        ?: throw AccountProtocolException(
                            "ACCOUNT_TALK_STATE_INVALID",
                        )
                },
            deviceBadge = value.requiredString("deviceBadge")
                .let { badge ->
                    LinkdDeviceBadge.values().find { it.name == badge }
                        ?: throw AccountProtocolException(
                            "ACCOUNT_DEVICE_BADGE_INVALID",
                        )
                },
            deviceBadgeVerified = value.requiredBoolean("deviceBadgeVerified"),
            activeDevices = value.optJSONArray("activeDevices")
                ?.objects()
                ?.map(::parseActiveDevice)
                .orEmpty(),
            restriction = value.optionalObject("restriction")?.let(::parseMemberRestriction),
        )
    }
    private fun parseMemberRestriction(value: JSONObject): LinkdMemberRestriction {
        // Both keys are listed, but suspendedUntil is read as optional.
        value.requireExactKeys(setOf("state", "suspendedUntil"))
        return LinkdMemberRestriction(
            state = value.requiredString("state").let { state ->
                LinkdMemberRestrictionState.entries.find { it.name == state }
                    ?: throw AccountProtocolException("ACCOUNT_MEMBER_RESTRICTION_INVALID")
            },
            suspendedUntil = value.optionalInstant("suspendedUntil"),
        )
    }

    private fun parseRestrictedSubject(value: JSONObject): LinkdRestrictedSubject {
        value.requireExactKeys(setOf("userId", "displayName", "linkdRadioId", "rfDmrId", "role", "state", "restrictedAt"))
        // The state must be exactly "BANNED" and nothing else. It is checked only here and is not
        // stored in the result, so every LinkdRestrictedSubject produced stands for a banned
        // member.
        if (value.requiredString("state") != "BANNED") throw AccountProtocolException("ACCOUNT_RESTRICTED_SUBJECT_STATE_INVALID")
        return LinkdRestrictedSubject(
            identity = LinkdRadioIdentity(value.requiredCanonicalUuid("userId"), value.requiredBoundedString("displayName", 2..50), value.requiredInt("linkdRadioId", LinkdRadioIdentity.LINKD_RADIO_ID_RANGE), value.optionalInt("rfDmrId", LinkdRadioIdentity.RF_DMR_ID_RANGE)),
            role = value.requiredString("role").let { role -> LinkdRosterRole.entries.find { it.name == role } ?: throw AccountProtocolException("ACCOUNT_ROSTER_ROLE_INVALID") },
            restrictedAt = parseInstant(value.requiredString("restrictedAt")),
        )
    }

    private fun parseActiveDevice(value: JSONObject): LinkdActiveDevice {
        // The type is resolved against LinkdDeviceBadge, the same enum used for a member's
        // deviceBadge.
        value.requireExactKeys(setOf("id", "type", "capabilities", "lastSeenAt", "deviceBadgeVerified"))
        return LinkdActiveDevice(
        id = value.requiredCanonicalUuid("id"),
        type = value.requiredString("type").let { wire -> LinkdDeviceBadge.entries.find { it.name == wire } ?: throw AccountProtocolException("ACCOUNT_DEVICE_BADGE_INVALID") },
        capabilities = value.requiredArray("capabilities").strings().map { wire -> LinkdDeviceCapability.entries.find { it.name == wire } ?: throw AccountProtocolException("ACCOUNT_DEVICE_CAPABILITY_INVALID") }.toSet(),
        lastSeenAt = parseInstant(value.requiredString("lastSeenAt")),
        deviceBadgeVerified = value.requiredBoolean("deviceBadgeVerified"),
    ) }
}
