package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.model.LinkdCallAlert
import com.selsatia.dmr.core.model.LinkdCallAlertSnapshot
import com.selsatia.dmr.core.model.LinkdCompletedAdminAction
import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdRadioLiveState
import com.selsatia.dmr.core.model.LinkdRadioRosterSnapshot
import com.selsatia.dmr.core.model.LinkdRadioTransport
import com.selsatia.dmr.core.model.LinkdRosterGroup
import com.selsatia.dmr.core.model.LinkdRosterPermissions
import com.selsatia.dmr.core.model.LinkdRosterRole
import com.selsatia.dmr.feature.cellular.OperationsActionResult
import com.selsatia.dmr.feature.cellular.OperationsDestination
import com.selsatia.dmr.feature.cellular.OperationsIncident
import com.selsatia.dmr.feature.cellular.OperationsPermissions
import com.selsatia.dmr.feature.cellular.OperationsServerSnapshot
import org.json.JSONObject

// Turns raw account responses into model values: user and radio profile, presence, roster,
// live state, call alerts, admin actions, devices, talkgroups, invites and professional operations.
object AccountJsonCodec {
    fun parseCurrentUser(response: ByteArray): LinkdAccountUser =
        parseRadioProfile(response).user

    fun parseRadioProfile(response: ByteArray): AccountRadioProfile {
        val root = dataObject(response)
        return AccountRadioProfile(
            user = parseUser(root.requiredObject("user"), true),
            capabilities = parseRadioCapabilities(root.requiredObject("radioCapabilities")),
        )
    }

    fun parsePresence(response: ByteArray): AccountPresenceLease {
        val root = dataObject(response)
        // The exact key set means an extra or missing field fails parsing.
        val presence = root.requiredExactObject(
            "presence",
            setOf("status", "transport", "expiresAt"),
        )
        // Enum names must match exactly, including case. An unknown value throws rather than
        // falling back.
        val status = presence.requiredString("status").let { wire ->
            LinkdPresenceStatus.entries.firstOrNull { it.name == wire }
        } ?: throw AccountProtocolException("ACCOUNT_PRESENCE_STATUS_INVALID")
        val transport = presence.requiredString("transport").let { wire ->
            LinkdRadioTransport.entries.firstOrNull { it.name == wire }
        } ?: throw AccountProtocolException("ACCOUNT_PRESENCE_TRANSPORT_INVALID")
        return AccountPresenceLease(
            status = status,
            transport = transport,
            expiresAt = parseInstant(presence.requiredString("expiresAt")),
        )
    }

    /**
     * A member with no manager rights must get an empty action set, no restricted subjects, and
     * members with no active devices or restriction. Otherwise the whole roster is rejected rather
     * than trimmed.
     */
    fun parseRoster(response: ByteArray): LinkdRadioRosterSnapshot {
        val root = dataObject(response)
        val group = root.requiredObject("group")
        group.requireAllowedKeys(
            required = setOf("id", "name", "role", "permissions"),
            optional = setOf("restrictedSubjects"),
        )
        val permissions = group.requiredExactObject(
            "permissions",
            setOf("canViewManagerDetails", "allowedAdminActions"),
        )
        val canViewManagerDetails = permissions.requiredBoolean("canViewManagerDetails")
        val role = group.requiredString("role").let { wire ->
            LinkdRosterRole.entries.firstOrNull { it.name == wire }
        } ?: throw AccountProtocolException("ACCOUNT_ROSTER_ROLE_INVALID")
        // linkedSetOf keeps the wire order and collapses duplicates. One unknown action name fails
        // the whole roster instead of being dropped.
        val actions = permissions.requiredArray("allowedAdminActions").strings()
            .mapTo(linkedSetOf()) { wire ->
                LinkdAdminActionType.entries.firstOrNull { it.name == wire }
                    ?: throw AccountProtocolException("ACCOUNT_ADMIN_ACTION_INVALID")
            }
        val restrictedSubjects = group.optJSONArray("restrictedSubjects")
            ?.objects()
            ?.map { parseRestrictedSubject(it) }
            .orEmpty()
        // Members are parsed before the disclosure checks because those checks inspect each
        // member's active devices and restriction.
        val members = root.requiredArray("members").objects().map { parseRosterMember(it) }
        // A regular member may never receive admin affordances or manager-hidden disclosure.
        if (role == LinkdRosterRole.MEMBER && (canViewManagerDetails ||
                actions.isNotEmpty() || restrictedSubjects.isNotEmpty() ||
                members.any { it.activeDevices.isNotEmpty() || it.restriction != null })
        ) {
            throw AccountProtocolException("ACCOUNT_ROSTER_MANAGER_DISCLOSURE_INVALID")
        }
        // This applies to every role: manager data is only accepted alongside
        // canViewManagerDetails.
        if (!canViewManagerDetails && (actions.isNotEmpty() || restrictedSubjects.isNotEmpty() ||
                members.any { it.activeDevices.isNotEmpty() || it.restriction != null })
        ) {
            throw AccountProtocolException("ACCOUNT_ROSTER_MANAGER_DISCLOSURE_INVALID")
        }
        return LinkdRadioRosterSnapshot(
            snapshotAt = parseInstant(root.requiredString("snapshotAt")),
            pollAfterMs = root.requiredLong("pollAfterMs", 5_000L..60_000L),
            group = LinkdRosterGroup(
                id = group.requiredCanonicalUuid("id"),
                name = group.requiredBoundedString("name", 2..80),
                currentUserRole = role,
                permissions = LinkdRosterPermissions(
                    canViewManagerDetails = canViewManagerDetails,
                    allowedAdminActions = actions,
                ),
                restrictedSubjects = restrictedSubjects,
            ),
            members = members,
        )
    }

    fun parseLiveState(response: ByteArray): LinkdRadioLiveState {
        val root = dataObject(response).requiredExactObject(
            "liveState",
            setOf("observedAt", "pollAfterMs", "currentTalker"),
        )
        return LinkdRadioLiveState(
            observedAt = parseInstant(root.requiredString("observedAt")),
            pollAfterMs = root.requiredLong("pollAfterMs", 1_000L..60_000L),
            currentTalker = root.optionalObject("currentTalker")?.let { parseCurrentTalker(it) },
        )
    }

    fun parseCallAlert(response: ByteArray): LinkdCallAlert =
        parseCallAlert(dataObject(response).requiredObject("alert"))

    fun parseCallAlerts(response: ByteArray): LinkdCallAlertSnapshot {
        val root = dataObject(response)
        return LinkdCallAlertSnapshot(
            alerts = root.requiredArray("alerts").objects().map { parseCallAlert(it) },
            pollAfterMs = root.requiredLong("pollAfterMs", 3_000L..60_000L),
        )
    }

    fun parseAdminAction(response: ByteArray): LinkdCompletedAdminAction {
        val root = dataObject(response).requiredObject("adminAction")
        // Only finished actions are accepted, so a pending state never produces a
        // LinkdCompletedAdminAction.
        if (root.requiredString("state") != "COMPLETED") {
            throw AccountProtocolException("ACCOUNT_ADMIN_ACTION_STATE_INVALID")
        }
        val action = root.requiredString("action").let { wire ->
            LinkdAdminActionType.entries.firstOrNull { it.name == wire }
        } ?: throw AccountProtocolException("ACCOUNT_ADMIN_ACTION_INVALID")
        return LinkdCompletedAdminAction(
            id = root.requiredCanonicalUuid("id"),
            idempotencyKey = root.requiredCanonicalUuid("idempotencyKey"),
            action = action,
            targetUserId = root.requiredCanonicalUuid("targetUserId"),
            effect = parseAdminActionEffect(action, root.requiredObject("effect")),
            createdAt = parseInstant(root.requiredString("createdAt")),
        )
    }

    fun parseDevices(response: ByteArray): List<LinkdAccountDevice> =
        dataObject(response).requiredArray("devices").objects().map { parseDevice(it) }

    fun parseDevice(response: ByteArray): LinkdAccountDevice =
        parseDevice(dataObject(response).requiredObject("device"))

    fun parseTalkgroups(response: ByteArray): List<LinkdCloudTalkgroup> =
        dataObject(response).requiredArray("talkgroups").objects()
            .map { parseTalkgroup(it) }

    fun parseTalkgroup(response: ByteArray): LinkdCloudTalkgroup =
        parseTalkgroup(dataObject(response).requiredObject("talkgroup"))

    fun parseMembers(response: ByteArray): List<LinkdTalkgroupMember> =
        dataObject(response).requiredArray("members").objects().map { parseMember(it) }

    fun parseMember(response: ByteArray): LinkdTalkgroupMember =
        parseMember(dataObject(response).requiredObject("member"))

    /**
     * talkgroupId comes from the caller, not the response. expiresAt stays the raw string and is
     * not checked with parseInstant.
     */
    fun parseInvite(response: ByteArray, talkgroupId: String): LinkdTalkgroupInvite {
        val invite = dataObject(response).requiredObject("invite")
        return LinkdTalkgroupInvite(
            inviteId = invite.requiredString("id"),
            token = invite.requiredString("token"),
            inviteUrl = canonicalInviteUrl(invite.requiredString("inviteUrl")),
            expiresAt = invite.requiredString("expiresAt"),
            role = LinkdTalkgroupRole.fromWire(invite.requiredString("role")),
            maxUses = invite.requiredInt("maxUses", 1..25),
            talkgroupId = talkgroupId,
        )
    }

    fun parseBooleanResult(response: ByteArray, field: String): Boolean {
        val root = dataObject(response)
        // Checked first because optBoolean returns false for a missing field, which would hide its
        // absence. A present value that can't be read as a boolean still yields false.
        if (!root.has(field) || root.isNull(field)) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_MISSING")
        }
        return root.optBoolean(field, false)
    }

    fun parseProfessionalOperationsSnapshot(response: ByteArray): OperationsServerSnapshot {
        val root = professionalOperationsV2DataObject(response, setOf("snapshot"))
            .requiredExactObject(
                "snapshot",
                setOf(
                    "organizationId",
                    "generatedAt",
                    "permissions",
                    "talkgroups",
                    "units",
                    "floors",
                    "emergencies",
                ),
            )
        // departmentId and propertyId must be present but are not read. The talkgroup id also
        // serves as the destination id.
        val talkgroups = root.requiredArray("talkgroups").objects().map { talkgroup ->
            talkgroup.requireExactKeys(setOf("id", "departmentId", "propertyId", "name"))
            OperationsDestination(
                id = talkgroup.requiredCanonicalUuid("id"),
                title = talkgroup.requiredBoundedString("name", 1..120),
                talkgroupId = talkgroup.requiredCanonicalUuid("id"),
            )
        }
        // If talkgroup ids repeat, toMap keeps the last destination for that id.
        val talkgroupsById = talkgroups.mapNotNull { destination ->
            destination.talkgroupId?.let { it to destination }
        }.toMap()
        val emergencies = root.requiredArray("emergencies").objects()
            .map { emergency -> parseProfessionalEmergencyObject(emergency, talkgroupsById) }
        val permissions = root.requiredObject("permissions")
        permissions.requireAllowedKeys(
            required = setOf(
                "canAcknowledgeEmergency",
                "canPreemptEmergencyFloor",
                "floorPreemptionLimit",
                "transport",
            ),
            optional = setOf("canCancelOwnEmergency", "currentUserId"),
        )
        // Only this exact capability pair is accepted. Any other limit or transport rejects the
        // whole snapshot.
        if (permissions.requiredString("floorPreemptionLimit") != "ACTIVE_EMERGENCY_P1_ONLY" ||
            permissions.requiredString("transport") != "CELLULAR_ONLY"
        ) {
            throw AccountProtocolException("PROFESSIONAL_OPERATIONS_CAPABILITY_INVALID")
        }
        // A non-null currentUserId must be a canonical UUID, but its value is not kept.
        if (permissions.has("currentUserId") && !permissions.isNull("currentUserId")) {
            permissions.requiredCanonicalUuid("currentUserId")
        }
        val canAcknowledge = permissions.requiredBoolean("canAcknowledgeEmergency")
        val canPreempt = permissions.requiredBoolean("canPreemptEmergencyFloor")
        return OperationsServerSnapshot(
            organizationId = root.requiredCanonicalUuid("organizationId"),
            generatedAt = parseInstant(root.requiredString("generatedAt")).toString(),
            talkgroups = talkgroups,
            emergencies = emergencies,
            permissions = OperationsPermissions(
                actorRole = if (canAcknowledge) "DISPATCHER" else "USER",
                canAcknowledgeEmergency = canAcknowledge,
                canCancelOwnEmergency = canAcknowledge,
                canPreemptEmergencyFloor = canPreempt,
            ),
        )
    }

    fun parseProfessionalEmergency(response: ByteArray): OperationsIncident {
        val root = dataObject(response)
        root.requireAllowedKeys(
            required = setOf("emergency"),
            optional = setOf("floorLeaseRetired", "mediaStopConfirmed", "mediaStop"),
        )
        // floorLeaseRetired, when present, must be a real Boolean, so null fails.
        // mediaStopConfirmed may only be null or false, because a non-boolean reads as true and
        // throws. mediaStop must be one of the two listed values.
        if ((root.has("floorLeaseRetired") && root.opt("floorLeaseRetired") !is Boolean) ||
            (
                root.has("mediaStopConfirmed") && !root.isNull("mediaStopConfirmed") &&
                    root.optBoolean("mediaStopConfirmed", true)
                ) ||
            (
                root.has("mediaStop") &&
                    root.optString("mediaStop") !in
                    setOf("NO_ACTIVE_FLOOR", "DISABLE_PUBLISH_QUEUED")
                )
        ) {
            throw AccountProtocolException("PROFESSIONAL_OPERATIONS_PREEMPTION_INVALID")
        }
        // Single emergency responses carry no talkgroup list, so no destinations are resolved
        // here.
        return parseProfessionalEmergencyObject(root.requiredObject("emergency"), emptyMap())
    }

    fun parseProfessionalEmergencyAction(response: ByteArray): OperationsActionResult {
        val root = dataObject(response)
        // This runs the preemption checks before the optional fields below are read.
        val emergency = parseProfessionalEmergency(response)
        return OperationsActionResult(
            emergency = emergency,
            floorLeaseRetired = if (root.has("floorLeaseRetired")) {
                root.optBoolean("floorLeaseRetired", false)
            } else {
                null
            },
            mediaStopConfirmed = if (root.has("mediaStopConfirmed")) {
                root.optBoolean("mediaStopConfirmed", false)
            } else {
                null
            },
            mediaStop = root.optString("mediaStop").takeIf(String::isNotBlank),
        )
    }

    fun parseProfessionalEmergencies(response: ByteArray): List<OperationsIncident> {
        val root = dataObject(response)
        // Any key besides emergencies fails the list response.
        root.requireExactKeys(setOf("emergencies"))
        return root.requiredArray("emergencies").objects().map { emergency ->
            parseProfessionalEmergencyObject(emergency, emptyMap())
        }
    }
}
