// Part of the account API stand-in (AccountApiStandIn): the radio experience of a talkgroup, that is
// presence leases, the roster with its manager-only details, live state, call alerts between
// members who are online, and admin actions. An admin action is kept under its idempotency key: the
// same key with the same request answers the same receipt, with another request it is refused; an
// actor gets one new admin action per talkgroup every two seconds (429 RATE_LIMITED).
package accountapi

import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RadioExperience(private val api: AccountApiStandIn) {
    class Presence(val status: String, val transport: String, val device: Accounts.Device, val at: Instant) {
        val live: Boolean get() = at.plus(PRESENCE_LEASE).isAfter(Instant.now())
    }

    class CallAlert(
        val id: String, val group: Talkgroups.Talkgroup, val sender: Accounts.User, val target: Accounts.User,
        val requestId: String, val createdAt: Instant, var state: String = "PENDING", var resolvedAt: Instant? = null,
    ) {
        val expiresAt: Instant = createdAt.plus(CALL_ALERT_LIFETIME)
    }

    class AdminAction(val key: String, val actor: Accounts.User, val group: Talkgroups.Talkgroup, val fingerprint: String, val receipt: JSONObject)

    private val presence = HashMap<Pair<Talkgroups.Talkgroup, Accounts.User>, Presence>()
    /** The last time each user was present in each talkgroup. */
    private val lastSeen = HashMap<Pair<Talkgroups.Talkgroup, Accounts.User>, Instant>()
    private val alerts = mutableListOf<CallAlert>()
    private val adminActions = mutableListOf<AdminAction>()

    init {
        api.route("POST", "/api/v1/talkgroups/{id}/presence") { call ->
            val member = api.talkgroups.membership(call)
            member.suspendedUntil?.takeIf { it.isAfter(Instant.now()) }?.let { until ->
                throw ApiError(403, "GROUP_SUSPENDED", "You are suspended in this talkgroup.", mapOf("suspendedUntil" to until.toString()))
            }
            val status = call.string("status", 1..20).takeIf { it == "ONLINE" || it == "IDLE" }
                ?: Call.invalid("status", "Post ONLINE or IDLE; clear presence to go offline.")
            val lease = Presence(status, call.enum("transport", Transport.values()).name, call.session.device, AccountApiStandIn.now())
            presence[api.talkgroups.group(call) to call.user] = lease
            lastSeen[api.talkgroups.group(call) to call.user] = lease.at
            JSONObject().put("presence", JSONObject().put("status", lease.status).put("transport", lease.transport)
                .put("expiresAt", lease.at.plus(PRESENCE_LEASE).toString()))
        }
        api.route("DELETE", "/api/v1/talkgroups/{id}/presence") { call ->
            api.talkgroups.membership(call)
            presence.remove(api.talkgroups.group(call) to call.user)
            JSONObject().put("offline", true)
        }
        api.route("GET", "/api/v1/talkgroups/{id}/roster", ::roster)
        api.route("GET", "/api/v1/talkgroups/{id}/live-state") { call ->
            api.talkgroups.membership(call)
            val group = api.talkgroups.group(call)
            val talker = api.cellular.currentFloor(group)?.let { floor ->
                JSONObject().put("floorLeaseId", floor.id)
                    .put("user", identityJson(floor.lease.user, group.members[floor.lease.user]?.role?.name ?: "MEMBER"))
                    .put("device", JSONObject().put("type", floor.lease.device.type).put("deviceBadgeVerified", false))
                    .put("transport", "CELLULAR").put("destination", JSONObject().put("type", "GROUP").put("groupId", group.id).put("name", group.name))
                    .put("acquiredAt", floor.acquiredAt.toString()).put("expiresAt", floor.expiresAt.toString())
            }
            JSONObject().put("liveState", JSONObject().put("observedAt", AccountApiStandIn.now().toString())
                .put("pollAfterMs", 2_000).put("currentTalker", talker ?: JSONObject.NULL))
        }
        api.route("POST", "/api/v1/talkgroups/{id}/call-alerts", ::sendCallAlert)
        api.route("GET", "/api/v1/talkgroups/{id}/call-alerts") { call ->
            api.talkgroups.membership(call)
            val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
            val mine = alerts.filter { it.group == api.talkgroups.group(call) && (it.sender == call.user || it.target == call.user) }
            JSONObject().put("alerts", JSONArray(mine.reversed().take(limit).map(::alertJson))).put("pollAfterMs", 3_000)
        }
        api.route("POST", "/api/v1/talkgroups/{id}/call-alerts/{id}/response") { call ->
            val alert = pendingAlert(call)
            if (alert.target != call.user) throw ApiError(403, "CALL_ALERT_NOT_YOURS", "Only the alerted member can answer.")
            val decision = call.string("decision", 1..10).takeIf { it == "ACCEPT" || it == "DECLINE" }
                ?: Call.invalid("decision", "Answer ACCEPT or DECLINE.")
            resolve(alert, if (decision == "ACCEPT") "ACCEPTED" else "DECLINED")
        }
        api.route("DELETE", "/api/v1/talkgroups/{id}/call-alerts/{id}") { call ->
            val alert = pendingAlert(call)
            if (alert.sender != call.user) throw ApiError(403, "CALL_ALERT_NOT_YOURS", "Only the sender can cancel a call alert.")
            resolve(alert, "CANCELLED")
        }
        api.route("POST", "/api/v1/talkgroups/{id}/admin-actions", ::adminAction)
        api.route("GET", "/api/v1/talkgroups/{id}/admin-actions/{id}") { call ->
            api.talkgroups.membership(call)
            adminActions.firstOrNull { it.key == call.ids[1] && it.actor == call.user && it.group == api.talkgroups.group(call) }?.receipt
                ?: throw ApiError(404, "ADMIN_ACTION_NOT_FOUND", "No admin action was recorded under that key.")
        }
    }

    enum class Transport { CELLULAR, RF }

    /** Drops what [user] held in [group] once they are no longer a member. */
    fun forget(group: Talkgroups.Talkgroup, user: Accounts.User) {
        presence.remove(group to user)
    }

    fun livePresence(group: Talkgroups.Talkgroup, user: Accounts.User): Presence? = presence[group to user]?.takeIf { it.live }

    private fun roster(call: Call): JSONObject {
        val actor = api.talkgroups.membership(call)
        val group = api.talkgroups.group(call)
        val manager = actor.role == Talkgroups.Role.OWNER || actor.role == Talkgroups.Role.ADMIN
        val members = group.members.values.map { member ->
            val lease = livePresence(group, member.user)
            identityJson(member.user, member.role.name)
                .put("presence", JSONObject().put("status", lease?.status ?: "OFFLINE")
                    .put("lastSeenAt", lastSeen[group to member.user]?.toString() ?: JSONObject.NULL))
                .put("talkState", when {
                    api.cellular.currentFloor(group)?.lease?.user == member.user -> "TALKING"
                    lease == null -> "OFFLINE"
                    else -> "LISTENING"
                })
                .put("deviceBadge", badge(member.user, lease)).put("deviceBadgeVerified", false)
                .apply {
                    if (!manager) return@apply
                    put("activeDevices", JSONArray(listOfNotNull(lease?.let {
                        JSONObject().put("id", it.device.id).put("type", it.device.type)
                            .put("capabilities", JSONArray(if (it.device.type == "CJ1") listOf("CELLULAR", "RF", "PHYSICAL_PTT") else listOf("CELLULAR")))
                            .put("lastSeenAt", it.at.toString()).put("deviceBadgeVerified", false)
                    })))
                    member.suspendedUntil?.takeIf { it.isAfter(Instant.now()) }?.let { until ->
                        put("restriction", JSONObject().put("state", "SUSPENDED").put("suspendedUntil", until.toString()))
                    }
                }
        }
        val permissions = JSONObject().put("canViewManagerDetails", manager)
            .put("allowedAdminActions", JSONArray(if (manager) ADMIN_ACTIONS else emptyList()))
        val groupJson = JSONObject().put("id", group.id).put("name", group.name).put("role", actor.role.name).put("permissions", permissions)
        if (manager) {
            groupJson.put("restrictedSubjects", JSONArray(group.bans.map { (user, ban) ->
                identityJson(user, ban.first.name).put("state", "BANNED").put("restrictedAt", ban.second.toString())
            }))
        }
        return JSONObject().put("snapshotAt", AccountApiStandIn.now().toString()).put("pollAfterMs", 5_000)
            .put("group", groupJson).put("members", JSONArray(members))
    }

    private fun identityJson(user: Accounts.User, role: String): JSONObject = JSONObject()
        .put("userId", user.id).put("displayName", user.displayName).put("linkdRadioId", user.linkdRadioId)
        .put("rfDmrId", user.rfDmrId ?: JSONObject.NULL).put("role", role)

    private fun badge(user: Accounts.User, lease: Presence?): String =
        lease?.device?.type ?: api.accounts.devices.lastOrNull { it.user == user }?.type ?: "UNKNOWN"

    private fun sendCallAlert(call: Call): JSONObject {
        api.talkgroups.membership(call)
        val group = api.talkgroups.group(call)
        val targetId = call.uuid("targetUserId")
        val requestId = call.uuid("requestId")
        alerts.firstOrNull { it.sender == call.user && it.requestId == requestId }?.let { return JSONObject().put("alert", alertJson(it)) }
        val target = group.members.keys.firstOrNull { it.id == targetId }
            ?: throw ApiError(404, "MEMBER_NOT_FOUND", "That person is not a member of this talkgroup.")
        if (target == call.user) Call.invalid("targetUserId", "You cannot alert yourself.")
        if (livePresence(group, target) == null) {
            throw ApiError(409, "TARGET_NOT_ONLINE", "That radio is not active right now.")
        }
        val alert = CallAlert(UUID.randomUUID().toString(), group, call.user, target, requestId, AccountApiStandIn.now())
        alerts += alert
        return JSONObject().put("alert", alertJson(alert))
    }

    private fun pendingAlert(call: Call): CallAlert {
        api.talkgroups.membership(call)
        val alert = alerts.firstOrNull { it.id == call.ids[1] && it.group == api.talkgroups.group(call) }
            ?: throw ApiError(404, "CALL_ALERT_NOT_FOUND", "That call alert does not exist.")
        if (alertState(alert) != "PENDING") throw ApiError(409, "CALL_ALERT_RESOLVED", "That call alert was already answered or has ended.")
        return alert
    }

    private fun resolve(alert: CallAlert, state: String): JSONObject {
        alert.state = state
        alert.resolvedAt = AccountApiStandIn.now()
        return JSONObject().put("alert", alertJson(alert))
    }

    /** A pending alert past its expiry has expired. */
    private fun alertState(alert: CallAlert): String =
        if (alert.state == "PENDING" && !alert.expiresAt.isAfter(Instant.now())) "EXPIRED" else alert.state

    private fun alertJson(alert: CallAlert): JSONObject = JSONObject()
        .put("id", alert.id).put("groupId", alert.group.id)
        .put("sender", participantJson(alert.group, alert.sender)).put("target", participantJson(alert.group, alert.target))
        .put("state", alertState(alert)).put("createdAt", alert.createdAt.toString()).put("expiresAt", alert.expiresAt.toString())
        .put("resolvedAt", (alert.resolvedAt ?: alert.expiresAt.takeIf { alertState(alert) == "EXPIRED" })?.toString() ?: JSONObject.NULL)

    private fun participantJson(group: Talkgroups.Talkgroup, user: Accounts.User): JSONObject = JSONObject()
        .put("userId", user.id).put("displayName", user.displayName).put("linkdRadioId", user.linkdRadioId)
        .put("deviceBadge", badge(user, livePresence(group, user))).put("deviceBadgeVerified", false)

    private fun adminAction(call: Call): JSONObject {
        val actor = api.talkgroups.membership(call)
        val group = api.talkgroups.group(call)
        val key = call.uuid("idempotencyKey")
        val action = call.string("action", 1..20).takeIf { it in ADMIN_ACTIONS } ?: Call.invalid("action", "Unknown admin action.")
        val targetId = call.uuid("targetUserId")
        val reason = call.string("reason", 3..300)
        val suspendSeconds = if (call.body().has("suspendSeconds")) call.int("suspendSeconds", 60..604_800) else null
        val targetDeviceId = if (call.body().has("targetDeviceId")) call.uuid("targetDeviceId") else null
        val fingerprint = listOf(action, targetId, reason, suspendSeconds, targetDeviceId).joinToString("|")
        adminActions.firstOrNull { it.key == key && it.actor == call.user && it.group == group }?.let { earlier ->
            if (earlier.fingerprint != fingerprint) {
                throw ApiError(409, "IDEMPOTENCY_KEY_REUSED", "This idempotency key was used for another admin action.")
            }
            return earlier.receipt
        }
        if (actor.role != Talkgroups.Role.OWNER && actor.role != Talkgroups.Role.ADMIN) {
            throw ApiError(403, "ROLE_NOT_ALLOWED", "Only owners and admins take admin actions.")
        }
        val last = adminActions.lastOrNull { it.actor == call.user && it.group == group }
        if (last != null && Instant.parse(last.receipt.getJSONObject("adminAction").getString("createdAt")).plus(ADMIN_ACTION_SPACING).isAfter(Instant.now())) {
            throw ApiError(429, "RATE_LIMITED", "Too many admin actions at once. Try again in a moment.")
        }
        val effect = when (action) {
            "RESTORE" -> restore(group, targetId, actor)
            else -> {
                val target = group.members.values.firstOrNull { it.user.id == targetId }
                    ?: throw ApiError(404, "MEMBER_NOT_FOUND", "That person is not a member of this talkgroup.")
                if (target.role.rank >= actor.role.rank) throw ApiError(403, "ROLE_NOT_ALLOWED", "You do not outrank this member.")
                val device = targetDeviceId?.let { id ->
                    api.accounts.devices.firstOrNull { it.id == id && it.user == target.user }
                        ?: Call.invalid("targetDeviceId", "Not a device of this member.")
                }
                presence[group to target.user]?.takeIf { device == null || it.device == device }?.let { presence.remove(group to target.user) }
                val revoked = api.cellular.revoke(group, target.user, device)
                when (action) {
                    "REMOVE" -> JSONObject().put("membershipRemoved", group.members.remove(target.user) != null)
                    "SUSPEND" -> {
                        target.suspendedUntil = AccountApiStandIn.now().plusSeconds(
                            (suspendSeconds ?: Call.invalid("suspendSeconds", "Say how long to suspend.")).toLong())
                        JSONObject().put("suspendedUntil", target.suspendedUntil.toString()).put("cellularConnectionsRevoked", revoked)
                    }
                    "BAN" -> {
                        group.members.remove(target.user)
                        group.bans[target.user] = target.role to AccountApiStandIn.now()
                        JSONObject().put("membershipRemoved", true).put("banned", true).put("cellularConnectionsRevoked", revoked)
                    }
                    else -> JSONObject().put("cellularConnectionsRevoked", revoked)
                }
            }
        }
        val receipt = JSONObject().put("adminAction", JSONObject()
            .put("id", UUID.randomUUID().toString()).put("idempotencyKey", key).put("action", action).put("targetUserId", targetId)
            .put("state", "COMPLETED").put("effect", effect).put("createdAt", AccountApiStandIn.now().toString()))
        adminActions += AdminAction(key, call.user, group, fingerprint, receipt)
        return receipt
    }

    /** Lifts a ban (the user rejoins as a member) or a suspension. */
    private fun restore(group: Talkgroups.Talkgroup, targetId: String, actor: Talkgroups.Membership): JSONObject {
        val banned = group.bans.keys.firstOrNull { it.id == targetId }
        if (banned != null) {
            if (group.bans.getValue(banned).first.rank >= actor.role.rank) throw ApiError(403, "ROLE_NOT_ALLOWED", "You do not outrank this member.")
            group.bans.remove(banned)
            group.members[banned] = Talkgroups.Membership(banned, Talkgroups.Role.MEMBER, AccountApiStandIn.now())
            return JSONObject().put("banRemoved", true).put("suspensionCleared", false).put("membershipRestored", true)
        }
        val member = group.members.values.firstOrNull { it.user.id == targetId }
            ?: throw ApiError(404, "MEMBER_NOT_FOUND", "That person is not a member of this talkgroup.")
        if (member.role.rank >= actor.role.rank) throw ApiError(403, "ROLE_NOT_ALLOWED", "You do not outrank this member.")
        val suspended = member.suspendedUntil?.isAfter(Instant.now()) == true
        member.suspendedUntil = null
        return JSONObject().put("banRemoved", false).put("suspensionCleared", suspended).put("membershipRestored", false)
    }

    private companion object {
        val PRESENCE_LEASE: Duration = Duration.ofSeconds(90)
        val CALL_ALERT_LIFETIME: Duration = Duration.ofSeconds(60)
        val ADMIN_ACTION_SPACING: Duration = Duration.ofSeconds(2)
        val ADMIN_ACTIONS = listOf("REMOVE", "SUSPEND", "REVOKE_CELLULAR", "BAN", "RESTORE")
    }
}
