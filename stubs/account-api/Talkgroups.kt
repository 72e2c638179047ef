// Part of the account API stand-in (AccountApiStandIn): private talkgroups, their members and roles,
// and one-use invitations. An invitation is for one e-mail address and one role the inviter may
// grant; it ends when used, revoked or past its expiry. The role rules are the ones the client
// states (AccountModels): an owner manages everyone but owners, an admin manages moderators and
// members, and nobody grants ownership.
package accountapi

import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Talkgroups(private val api: AccountApiStandIn) {
    enum class Role(val rank: Int) {
        OWNER(4), ADMIN(3), MODERATOR(2), MEMBER(1);

        val wire: String get() = name.lowercase()

        /** The roles this role may invite someone as. */
        fun invitable(): Set<Role> = when (this) {
            OWNER -> setOf(ADMIN, MODERATOR, MEMBER)
            ADMIN -> setOf(MODERATOR, MEMBER)
            MODERATOR -> setOf(MEMBER)
            MEMBER -> emptySet()
        }

        fun canManage(target: Role): Boolean = when (this) {
            OWNER -> target != OWNER
            ADMIN -> target == MODERATOR || target == MEMBER
            else -> false
        }

        fun canAssign(target: Role, requested: Role): Boolean =
            (this == OWNER || this == ADMIN) && canManage(target) && requested in invitable()
    }

    class Membership(val user: Accounts.User, var role: Role, val joinedAt: Instant, var suspendedUntil: Instant? = null)

    class Talkgroup(val id: String, val name: String, val description: String?, val createdAt: Instant) {
        val members = LinkedHashMap<Accounts.User, Membership>()
        /** Banned users and when they were banned. */
        val bans = LinkedHashMap<Accounts.User, Pair<Role, Instant>>()
    }

    class Invite(
        val id: String, val token: String, val talkgroup: Talkgroup, val email: String, val role: Role,
        val expiresAt: Instant, val maxUses: Int, var uses: Int = 0, var revoked: Boolean = false,
    )

    val groups = mutableListOf<Talkgroup>()
    private val invites = mutableListOf<Invite>()

    init {
        api.route("GET", "/api/v1/talkgroups") { call ->
            JSONObject().put("talkgroups", JSONArray(groups.filter { call.user in it.members }.map { talkgroupJson(it, call.user) }))
        }
        api.route("POST", "/api/v1/talkgroups") { call ->
            val group = Talkgroup(UUID.randomUUID().toString(), call.string("name", 2..80),
                if (call.body().has("description")) call.string("description", 1..300) else null, AccountApiStandIn.now())
            group.members[call.user] = Membership(call.user, Role.OWNER, group.createdAt)
            groups += group
            JSONObject().put("talkgroup", talkgroupJson(group, call.user))
        }
        api.route("GET", "/api/v1/talkgroups/{id}/members") { call ->
            JSONObject().put("members", JSONArray(group(call).also { membership(call) }.members.values.map(::memberJson)))
        }
        api.route("POST", "/api/v1/talkgroups/{id}/invites", ::createInvite)
        api.route("DELETE", "/api/v1/talkgroups/{id}/invites/{id}") { call ->
            val actor = membership(call)
            val invite = invites.firstOrNull { it.id == call.ids[1] && it.talkgroup == group(call) && !it.revoked }
                ?: throw ApiError(404, "INVITE_NOT_FOUND", "That invitation does not exist.")
            if (invite.role !in actor.role.invitable()) throw ApiError(403, "ROLE_NOT_ALLOWED", "Your group role cannot revoke this invitation.")
            invite.revoked = true
            JSONObject().put("revoked", true)
        }
        api.route("POST", "/api/v1/invites/accept") { call ->
            JSONObject().put("talkgroup", talkgroupJson(accept(usableInvite(call.string("token", 43..43), call.user.email), call.user), call.user))
        }
        api.route("DELETE", "/api/v1/talkgroups/{id}/members/me") { call ->
            if (membership(call).role == Role.OWNER) {
                throw ApiError(409, "OWNER_CANNOT_LEAVE", "An owner cannot leave the talkgroup they own.")
            }
            group(call).members -= call.user
            api.radio.forget(group(call), call.user)
            JSONObject().put("left", true)
        }
        api.route("DELETE", "/api/v1/talkgroups/{id}/members/{id}") { call ->
            val target = managedMember(call)
            group(call).members -= target.user
            if (call.query["ban"] == "true") group(call).bans[target.user] = target.role to AccountApiStandIn.now()
            api.radio.forget(group(call), target.user)
            JSONObject().put("removed", true)
        }
        api.route("POST", "/api/v1/talkgroups/{id}/members/{id}/role") { call ->
            val requested = Role.values().firstOrNull { it.wire == call.string("role", 1..20) }
                ?: Call.invalid("role", "Unknown role.")
            val target = managedMember(call)
            if (!membership(call).role.canAssign(target.role, requested)) {
                throw ApiError(403, "ROLE_NOT_ALLOWED", "Your group role cannot give that role.")
            }
            target.role = requested
            JSONObject().put("member", memberJson(target))
        }
    }

    fun group(call: Call): Talkgroup = groups.firstOrNull { it.id == call.ids[0] }
        ?: throw ApiError(404, "TALKGROUP_NOT_FOUND", "That talkgroup does not exist.")

    /** The caller's membership of the talkgroup in the path; a non-member is refused. */
    fun membership(call: Call): Membership = group(call).let { group ->
        group.members[call.user] ?: throw ApiError(403, "GROUP_ACCESS_REVOKED", "You are not a member of this talkgroup.")
    }

    /** The member named second in the path, whom the caller's role must be able to manage. */
    private fun managedMember(call: Call): Membership {
        val actor = membership(call)
        val target = group(call).members.values.firstOrNull { it.user.id == call.ids[1] }
            ?: throw ApiError(404, "MEMBER_NOT_FOUND", "That person is not a member of this talkgroup.")
        if (target.user == call.user || !actor.role.canManage(target.role)) {
            throw ApiError(403, "ROLE_NOT_ALLOWED", "Your group role cannot manage this member.")
        }
        return target
    }

    private fun createInvite(call: Call): JSONObject {
        val actor = membership(call)
        val email = call.string("email", 3..254).lowercase()
        val role = Role.values().firstOrNull { it.wire == call.string("role", 1..20) } ?: Call.invalid("role", "Unknown role.")
        val hours = call.int("expiresInHours", 1..168)
        if (call.int("maxUses", 1..25) != 1) Call.invalid("maxUses", "Invitations are one-use.")
        if (role !in actor.role.invitable()) throw ApiError(403, "ROLE_NOT_ALLOWED", "Your group role cannot invite someone with that role.")
        val invite = Invite(UUID.randomUUID().toString(), AccountApiStandIn.opaqueToken(), group(call), email, role,
            AccountApiStandIn.now().plus(Duration.ofHours(hours.toLong())), 1)
        invites += invite
        return JSONObject().put("invite", JSONObject()
            .put("id", invite.id).put("token", invite.token)
            .put("inviteUrl", "https://signup.example/signup#invite=${invite.token}")
            .put("expiresAt", invite.expiresAt.toString()).put("role", role.wire).put("maxUses", invite.maxUses))
    }

    /** The invitation [token] names, if [email] may still use it. */
    fun usableInvite(token: String, email: String): Invite {
        val invite = invites.firstOrNull { it.token == token }
            ?: throw ApiError(404, "INVITE_NOT_FOUND", "This invitation is not valid.")
        when {
            invite.revoked -> throw ApiError(410, "INVITE_REVOKED", "This invitation was revoked.")
            invite.uses >= invite.maxUses -> throw ApiError(410, "INVITE_USED", "This invitation was already used.")
            !invite.expiresAt.isAfter(Instant.now()) -> throw ApiError(410, "INVITE_EXPIRED", "This invitation has expired.")
            invite.email != email -> throw ApiError(403, "INVITE_EMAIL_MISMATCH", "This invitation was made for another e-mail address.")
        }
        return invite
    }

    /** Uses [invite] for [user]: they join its talkgroup in its role. */
    fun accept(invite: Invite, user: Accounts.User): Talkgroup {
        val group = invite.talkgroup
        if (user in group.bans) throw ApiError(403, "GROUP_BANNED", "You were banned from this talkgroup.")
        if (user in group.members) throw ApiError(409, "ALREADY_MEMBER", "You are already a member of this talkgroup.")
        invite.uses++
        group.members[user] = Membership(user, invite.role, AccountApiStandIn.now())
        return group
    }

    fun talkgroupJson(group: Talkgroup, user: Accounts.User): JSONObject = JSONObject()
        .put("id", group.id).put("name", group.name).put("description", group.description ?: JSONObject.NULL)
        .put("role", group.members.getValue(user).role.wire).put("memberCount", group.members.size)
        .put("createdAt", group.createdAt.toString())

    private fun memberJson(member: Membership): JSONObject = JSONObject()
        .put("userId", member.user.id).put("linkdId", member.user.linkdId).put("displayName", member.user.displayName)
        .put("role", member.role.wire).put("joinedAt", member.joinedAt.toString())
}
