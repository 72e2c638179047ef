// Part of the account API stand-in (AccountApiStandIn): account cellular push-to-talk. A grant binds
// the session's device to a talkgroup it is a member of: a media-server token (a JWT signed with
// the media server's API secret, HS256, which the media stand-in checks) and an authorization lease
// of three seconds that the app refreshes. One floor per talkgroup: a request while another live
// floor holds it is refused (409 FLOOR_BUSY); a floor lives three seconds unless renewed, and three
// minutes at most. A lease that lapsed, was closed or was revoked (REVOKE_CELLULAR, removal,
// suspension) is refused (410 CELLULAR_LEASE_EXPIRED). Received audio is archived against a lease
// of the receiving device.
package accountapi

import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class Cellular(private val api: AccountApiStandIn) {
    class Lease(
        val id: String, val user: Accounts.User, val device: Accounts.Device, val group: Talkgroups.Talkgroup,
        var expiresAt: Instant, var ended: Boolean = false,
    ) {
        val live: Boolean get() = !ended && expiresAt.isAfter(Instant.now())
    }

    class Floor(val id: String, val lease: Lease, val requestId: String, val acquiredAt: Instant, var expiresAt: Instant, val hardExpiresAt: Instant) {
        var released = false
        val live: Boolean get() = !released && lease.live && expiresAt.isAfter(Instant.now())
    }

    class Archive(val id: String, val lease: Lease, val source: String, val sha256: String, val bytes: Int)

    private val leases = mutableListOf<Lease>()
    // Read by the media stand-in's threads too (floorHint).
    private val floors = java.util.concurrent.CopyOnWriteArrayList<Floor>()
    val archives = mutableListOf<Archive>()

    init {
        api.route("POST", "/api/v1/cellular/livekit/grants", ::grant)
        api.route("POST", "/api/v1/cellular/leases/{id}/refresh") { call ->
            val lease = liveLease(call)
            lease.expiresAt = AccountApiStandIn.now().plus(LEASE)
            JSONObject().put("authorizationLease", leaseJson(lease))
        }
        api.route("DELETE", "/api/v1/cellular/leases/{id}") { call ->
            val lease = ownLease(call)
            lease.ended = true
            JSONObject().put("closed", true)
        }
        api.route("POST", "/api/v1/cellular/leases/{id}/floor") { call ->
            val lease = liveLease(call)
            val requestId = call.uuid("requestId")
            floors.firstOrNull { it.lease == lease && it.requestId == requestId }?.let { return@route floorJson(it) }
            if (floors.any { it.live && it.lease.group == lease.group }) {
                throw ApiError(409, "FLOOR_BUSY", "Someone else is talking on this talkgroup.")
            }
            val now = AccountApiStandIn.now()
            val floor = Floor(UUID.randomUUID().toString(), lease, requestId, now, now.plus(FLOOR_LEASE), now.plus(FLOOR_HOLD))
            floors += floor
            floorJson(floor)
        }
        api.route("POST", "/api/v1/cellular/leases/{id}/floor/{id}/renew") { call ->
            val floor = liveFloor(call)
            floor.expiresAt = minOf(AccountApiStandIn.now().plus(FLOOR_LEASE), floor.hardExpiresAt)
            floorJson(floor)
        }
        api.route("DELETE", "/api/v1/cellular/leases/{id}/floor/{id}") { call ->
            val lease = ownLease(call)
            val floor = floors.firstOrNull { it.id == call.ids[1] && it.lease == lease }
                ?: throw ApiError(404, "FLOOR_NOT_FOUND", "No such floor on this lease.")
            floor.released = true
            JSONObject().put("released", true)
        }
        api.route("POST", "/api/v1/incoming-archives/{id}/{id}", ::storeArchive)
        // The account portal, not the app, lists a talkgroup's received-audio archives to its members.
        api.route("GET", "/portal/talkgroups/{id}/incoming-archives") { call ->
            api.talkgroups.membership(call)
            JSONObject().put("archives", JSONArray(archives.filter { it.lease.group.id == call.ids[0] }.map {
                JSONObject().put("id", it.id).put("source", it.source).put("receiverDeviceId", it.lease.device.id).put("pcmBytes", it.bytes)
            }))
        }
    }

    /** The live floor of [group], if someone is talking there. */
    fun currentFloor(group: Talkgroups.Talkgroup): Floor? = floors.lastOrNull { it.live && it.lease.group == group }

    /** The floor hint the media server sends the room while [identity] holds its floor; null when it does not. */
    fun floorHint(room: String, identity: String): String? = floors.lastOrNull {
        it.live && "ldg_" + it.lease.group.id.replace("-", "") == room && "ldp_" + it.lease.device.id.replace("-", "") == identity
    }?.let { JSONObject().put("v", 1).put("type", "floor.hint").put("leaseId", it.id).put("state", "granted").put("expiresAt", it.hardExpiresAt.toString()).toString() }

    /** A live lease of the caller for [group] (professional operations take one as proof of the cellular path). */
    fun liveLeaseOf(user: Accounts.User, group: Talkgroups.Talkgroup, leaseId: String): Lease? =
        leases.firstOrNull { it.id == leaseId && it.user == user && it.group == group && it.live }

    /** Ends [user]'s leases in [group] (optionally only [device]'s); returns how many were live. */
    fun revoke(group: Talkgroups.Talkgroup, user: Accounts.User, device: Accounts.Device? = null): Int =
        leases.filter { it.group == group && it.user == user && (device == null || it.device == device) && it.live }
            .onEach { it.ended = true }.size

    private fun grant(call: Call): JSONObject {
        val scoped = call.copyWithId(call.uuid("talkgroupId"))
        val member = api.talkgroups.membership(scoped)
        val group = api.talkgroups.group(scoped)
        if (member.suspendedUntil?.isAfter(Instant.now()) == true) {
            throw ApiError(403, "GROUP_SUSPENDED", "You are suspended in this talkgroup.")
        }
        val device = call.session.device
        leases.filter { it.device == device && it.group == group }.forEach { it.ended = true }
        val issuedAt = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
        val expiresAt = issuedAt.plus(GRANT)
        val lease = Lease(UUID.randomUUID().toString(), call.user, device, group, AccountApiStandIn.now().plus(LEASE))
        leases += lease
        val identity = "ldp_" + device.id.replace("-", "")
        val room = "ldg_" + group.id.replace("-", "")
        val grantId = UUID.randomUUID().toString()
        val claims = JSONObject()
            .put("iss", API_KEY).put("sub", identity).put("name", call.user.displayName).put("jti", grantId)
            .put("nbf", issuedAt.epochSecond - 5).put("iat", issuedAt.epochSecond).put("exp", expiresAt.epochSecond)
            .put("video", JSONObject().put("roomJoin", true).put("room", room).put("canPublish", false).put("canSubscribe", true)
                .put("canPublishData", false).put("canPublishSources", JSONArray()))
            .put("linkd", JSONObject().put("v", 1).put("grantId", grantId).put("authorizationLeaseId", lease.id)
                .put("deviceId", device.id).put("talkgroupId", group.id).put("sessionGeneration", 0).put("membershipGeneration", 0))
        return JSONObject()
            .put("grant", JSONObject().put("serverUrl", "wss://voice-service.example/livekit").put("token", token(claims))
                .put("identity", identity).put("roomName", room).put("expiresAt", expiresAt.toString())
                .put("renewAfter", expiresAt.minusSeconds(15).toString()))
            .put("authorizationLease", leaseJson(lease))
            .put("group", JSONObject().put("id", group.id).put("name", group.name))
            .put("floor", JSONObject().put("leaseDurationMs", FLOOR_LEASE.toMillis()).put("maxHoldMs", FLOOR_HOLD.toMillis()))
            .put("incomingArchive", JSONObject().put("enabled", true).put("maxDurationMs", 60_000).put("maxPcmBytes", MAX_ARCHIVE_BYTES))
    }

    /** The media server's token: header.claims.HMAC-SHA256(secret), each part base64url without padding. */
    private fun token(claims: JSONObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val unsigned = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(api.mediaApiSecret.toByteArray(), "HmacSHA256")) }
        return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.toByteArray()))
    }

    private fun ownLease(call: Call): Lease =
        leases.firstOrNull { it.id == call.ids[0] && it.user == call.user && it.device == call.session.device }
            ?: throw ApiError(404, "CELLULAR_LEASE_NOT_FOUND", "No such cellular lease on this device.")

    /** The caller's lease in the path while it is live and its holder still a member who may talk. */
    private fun liveLease(call: Call): Lease {
        val lease = ownLease(call)
        val member = lease.group.members[lease.user]
        if (member == null || member.suspendedUntil?.isAfter(Instant.now()) == true) lease.ended = true
        if (!lease.live) throw ApiError(410, "CELLULAR_LEASE_EXPIRED", "The cellular authorization has ended. Connect again.")
        return lease
    }

    private fun liveFloor(call: Call): Floor {
        val lease = liveLease(call)
        return floors.firstOrNull { it.id == call.ids[1] && it.lease == lease && it.live }
            ?: throw ApiError(410, "FLOOR_EXPIRED", "The floor has ended. Press again to talk.")
    }

    private fun storeArchive(call: Call): JSONObject {
        val source = call.header("X-Linkd-Archive-Source")
        // Received RF audio has no cellular lease: the receiving device stands as its lease.
        val lease = if (source == "cj1-rf" && call.ids[0] == call.session.device.id) {
            val scoped = call.copyWithId(call.header("X-Linkd-Talkgroup-Id").orEmpty())
            api.talkgroups.membership(scoped)
            Lease(call.ids[0], call.user, call.session.device, api.talkgroups.group(scoped), Instant.now())
        } else {
            ownLease(call)
        }
        val started = Instant.parse(call.header("X-Linkd-Started-At"))
        val ended = Instant.parse(call.header("X-Linkd-Ended-At"))
        val sha256 = MessageDigest.getInstance("SHA-256").digest(call.bytes).joinToString("") { "%02x".format(it) }
        when {
            source != "cellular" && source != "cj1-rf" -> Call.invalid("X-Linkd-Archive-Source", "Unknown archive source.")
            call.header("X-Linkd-Talkgroup-Id") != lease.group.id -> throw ApiError(403, "ARCHIVE_SCOPE_MISMATCH", "The archive is not for this lease's talkgroup.")
            call.header("X-Linkd-Receiver-Device-Id") != lease.device.id -> throw ApiError(403, "ARCHIVE_SCOPE_MISMATCH", "The archive is not from this lease's device.")
            call.header("X-Linkd-Bits-Per-Sample") != "16" -> Call.invalid("X-Linkd-Bits-Per-Sample", "Only 16-bit PCM is archived.")
            call.bytes.isEmpty() || call.bytes.size > MAX_ARCHIVE_BYTES -> Call.invalid("body", "Archives hold 1 byte to 11.52 MB of PCM.")
            sha256 != call.header("X-Linkd-Pcm-Sha256") -> Call.invalid("X-Linkd-Pcm-Sha256", "The PCM does not match its digest.")
            !ended.isAfter(started) || Duration.between(started, ended) > Duration.ofMinutes(1) -> Call.invalid("X-Linkd-Ended-At", "Archives last up to one minute.")
        }
        val existing = archives.firstOrNull { it.id == call.ids[1] }
        if (existing != null && existing.sha256 != sha256) throw ApiError(409, "ARCHIVE_EXISTS", "Another archive was stored under this id.")
        if (existing == null) archives += Archive(call.ids[1], lease, source!!, sha256, call.bytes.size)
        return JSONObject().put("stored", true)
    }

    private fun leaseJson(lease: Lease): JSONObject = JSONObject()
        .put("id", lease.id).put("active", lease.live).put("expiresAt", lease.expiresAt.toString()).put("refreshIntervalMs", 1_000)

    private fun floorJson(floor: Floor): JSONObject = JSONObject().put("floor", JSONObject()
        .put("state", "granted").put("leaseId", floor.id).put("requestId", floor.requestId)
        .put("acquiredAt", floor.acquiredAt.toString()).put("expiresAt", floor.expiresAt.toString())
        .put("hardExpiresAt", floor.hardExpiresAt.toString()))

    companion object {
        /** The media server's API key; its secret is AccountApiStandIn.mediaApiSecret. */
        const val API_KEY = "standin"
        val LEASE: Duration = Duration.ofSeconds(3)
        val GRANT: Duration = Duration.ofSeconds(60)
        val FLOOR_LEASE: Duration = Duration.ofSeconds(3)
        val FLOOR_HOLD: Duration = Duration.ofMinutes(3)
        const val MAX_ARCHIVE_BYTES = 11_520_000
    }
}
