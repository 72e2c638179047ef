// Part of the account API stand-in (AccountApiStandIn): accounts, their registered devices and
// sessions. Sign-up needs an invitation: the server's own (AccountApiStandIn.signupInvite) or a
// talkgroup's one-use invitation for that e-mail, which also joins the group. Passwords are kept as
// salted PBKDF2 hashes; a session is bound to the device it signed in from and ends on sign-out,
// on expiry or when that device is removed.
package accountapi

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class Accounts(private val api: AccountApiStandIn) {
    class User(
        val id: String, val email: String, val linkdId: String, val displayName: String,
        val salt: ByteArray, val passwordHash: ByteArray, val linkdRadioId: Int, val createdAt: Instant,
        /** The self-set RF DMR profile ID, which the account portal sets (the app only reads it). */
        var rfDmrId: Int? = null,
    )

    class Device(
        val id: String, val user: User, val installationId: String, var name: String, var platform: String,
        var appVersion: String?, var type: String, val createdAt: Instant, var lastSeenAt: Instant,
    )

    class Session(val token: String, val user: User, val device: Device, val expiresAt: Instant, var ended: Boolean = false)

    val users = mutableListOf<User>()
    val devices = mutableListOf<Device>()
    private val sessions = HashMap<String, Session>()
    private var nextLinkdRadioId = 100_000_001 + SecureRandom().nextInt(800_000_000)

    init {
        api.route("POST", "/api/v1/auth/signup", ::signUp)
        api.route("POST", "/api/v1/auth/signin", ::signIn)
        api.route("POST", "/api/v1/auth/signout") { call ->
            call.session.ended = true
            JSONObject().put("signedOut", true)
        }
        api.route("GET", "/api/v1/auth/me") { call ->
            JSONObject().put("user", userJson(call.user)).put("radioCapabilities", RADIO_CAPABILITIES)
        }
        api.route("GET", "/api/v1/devices") { call ->
            JSONObject().put("devices", JSONArray(devices.filter { it.user == call.user }.map { deviceJson(it, call.session) }))
        }
        api.route("POST", "/api/v1/devices") { call ->
            JSONObject().put("device", deviceJson(register(call.user, call), call.session))
        }
        api.route("DELETE", "/api/v1/devices/{id}") { call ->
            val device = devices.firstOrNull { it.id == call.ids[0] && it.user == call.user }
                ?: throw ApiError(404, "DEVICE_NOT_FOUND", "That device is not registered to your account.")
            devices -= device
            sessions.values.filter { it.device == device }.forEach { it.ended = true }
            JSONObject().put("removed", true)
        }
        // The portal's profile page, not the app, sets a user's RF DMR profile ID.
        api.route("PUT", "/portal/profile/rf-dmr-id") { call ->
            call.user.rfDmrId = call.int("rfDmrId", 1..16_777_215)
            JSONObject().put("user", userJson(call.user))
        }
    }

    /** The session [token] names, refused with 401 when there is none or it has ended. */
    fun session(token: String?): Session {
        val session = token?.let(sessions::get)
            ?: throw ApiError(401, "SESSION_REQUIRED", "Sign in to continue.")
        if (session.ended || !session.expiresAt.isAfter(Instant.now())) {
            throw ApiError(401, "SESSION_EXPIRED", "Your session has ended. Sign in again.")
        }
        session.device.lastSeenAt = AccountApiStandIn.now()
        return session
    }

    private fun signUp(call: Call): JSONObject {
        val email = call.string("email", 3..254).lowercase()
        if (!EMAIL.matches(email)) Call.invalid("email", "Enter a valid e-mail address.")
        val linkdId = call.string("linkdId", 3..24)
        if (!LINKD_ID.matches(linkdId)) Call.invalid("linkdId", "Use 3–24 lowercase letters, numbers or underscores, starting with a letter.")
        val displayName = call.string("displayName", 2..50)
        val password = call.body().optString("password")
        if (password.length !in 12..128) Call.invalid("password", "Use 12–128 characters.")
        if (users.any { it.email == email }) {
            throw ApiError(409, "EMAIL_TAKEN", "An account with this e-mail already exists.", mapOf("email" to "Already registered."))
        }
        if (users.any { it.linkdId == linkdId }) {
            throw ApiError(409, "LINKD_ID_TAKEN", "This Linkd ID is taken.", mapOf("linkdId" to "Already taken."))
        }
        val invite = call.optionalString("inviteToken", 43..43)
            ?: throw ApiError(403, "INVITE_REQUIRED", "An invitation is required to create an account.")
        val groupInvite = if (invite == api.signupInvite) null else api.talkgroups.usableInvite(invite, email)
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val user = User(UUID.randomUUID().toString(), email, linkdId, displayName, salt, hash(password, salt), nextLinkdRadioId++, AccountApiStandIn.now())
        users += user
        val joined = groupInvite?.let { api.talkgroups.accept(it, user) }
        return authentication(user, call).apply { joined?.let { put("joinedTalkgroup", api.talkgroups.talkgroupJson(it, user)) } }
    }

    private fun signIn(call: Call): JSONObject {
        val email = call.string("email", 1..254).lowercase()
        val user = users.firstOrNull { it.email == email }
        if (user == null || !MessageDigest.isEqual(hash(call.body().optString("password"), user.salt), user.passwordHash)) {
            throw ApiError(401, "INVALID_CREDENTIALS", "The e-mail or password is incorrect.")
        }
        return authentication(user, call)
    }

    private fun authentication(user: User, call: Call): JSONObject {
        val device = register(user, call.nested("device"))
        val session = Session(AccountApiStandIn.opaqueToken(), user, device, AccountApiStandIn.now().plus(SESSION_LIFETIME))
        sessions[session.token] = session
        return JSONObject()
            .put("user", userJson(user))
            .put("session", JSONObject().put("token", session.token).put("expiresAt", session.expiresAt.toString()))
            .put("device", deviceJson(device, session))
    }

    /** The user's device for this installation, made or brought up to date from the registration in [call]. */
    private fun register(user: User, call: Call): Device {
        val installationId = call.uuid("installationId")
        val now = AccountApiStandIn.now()
        val device = devices.firstOrNull { it.user == user && it.installationId == installationId }
            ?: Device(UUID.randomUUID().toString(), user, installationId, "", "", null, "", now, now).also { devices += it }
        device.name = call.string("name", 1..80)
        device.platform = call.string("platform", 1..40)
        device.appVersion = call.optionalString("appVersion", 1..40)
        device.type = call.enum("reportedDeviceType", DeviceType.values()).name
        device.lastSeenAt = now
        return device
    }

    fun userJson(user: User): JSONObject = JSONObject()
        .put("id", user.id).put("email", user.email).put("linkdId", user.linkdId).put("displayName", user.displayName)
        .put("accessVerified", true).put("emailVerified", false).put("createdAt", user.createdAt.toString())
        .put("linkdRadioId", user.linkdRadioId).put("rfDmrId", user.rfDmrId ?: JSONObject.NULL)

    /** The device types a registration may report; the server cannot verify any of them. */
    enum class DeviceType { CJ1, ANDROID, WEB, UNKNOWN }

    private fun deviceJson(device: Device, session: Session): JSONObject = JSONObject()
        .put("id", device.id).put("installationId", device.installationId).put("name", device.name)
        .put("platform", device.platform).put("appVersion", device.appVersion ?: JSONObject.NULL)
        .put("lastSeenAt", device.lastSeenAt.toString()).put("createdAt", device.createdAt.toString())
        .put("current", device == session.device).put("deviceType", device.type).put("deviceBadge", device.type)
        .put("deviceBadgeVerified", false)
        .put("capabilities", JSONArray(if (device.type == "CJ1") listOf("CELLULAR", "RF", "PHYSICAL_PTT") else listOf("CELLULAR")))

    private companion object {
        val SESSION_LIFETIME: Duration = Duration.ofHours(12)
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        val LINKD_ID = Regex("[a-z][a-z0-9_]{2,23}")
        val RADIO_CAPABILITIES: JSONObject = JSONObject()
            .put("roster", true).put("presence", true)
            .put("callAlerts", JSONObject().put("enabled", true).put("delivery", "ACTIVE_SESSION_POLL"))
            .put("privateCalling", JSONObject().put("enabled", false).put("reason", "Private calls are not offered yet."))
            .put("adminActions", JSONObject().put("enabled", true).put("requiresGroupRole", JSONArray(listOf("OWNER", "ADMIN"))))

        fun hash(password: String, salt: ByteArray): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    }
}
