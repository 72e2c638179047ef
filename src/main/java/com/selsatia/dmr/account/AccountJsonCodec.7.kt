package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdAdminActionEffect
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.model.LinkdCallAlert
import com.selsatia.dmr.core.model.LinkdCallAlertParticipant
import com.selsatia.dmr.core.model.LinkdCallAlertState
import com.selsatia.dmr.core.model.LinkdCurrentTalker
import com.selsatia.dmr.core.model.LinkdDeviceBadge
import com.selsatia.dmr.core.model.LinkdRadioIdentity
import com.selsatia.dmr.core.model.LinkdRadioTransport
import com.selsatia.dmr.core.model.LinkdRosterRole
import java.net.URI
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

internal object AccountJsonCodec {

    private fun parseCurrentTalker(value: JSONObject): LinkdCurrentTalker {
        // Extra or missing keys are rejected here and in the nested user, device and destination
        // objects.
        value.requireExactKeys(
            setOf(
                "floorLeaseId", "user", "device", "transport", "destination", "acquiredAt",
                "expiresAt",
            ),
        )
        val user = value.requiredExactObject(
            "user",
            setOf("userId", "displayName", "linkdRadioId", "rfDmrId", "role"),
        )
        val device = value.requiredExactObject("device", setOf("type", "deviceBadgeVerified"))
        val destination = value.requiredExactObject("destination", setOf("type", "groupId", "name"))
        if (destination.requiredString("type") != "GROUP") throw AccountProtocolException("ACCOUNT_LIVE_DESTINATION_INVALID")
        val transportName = value.requiredString("transport")
        // A transport name outside the enum and a known but non-cellular transport fail with
        // different codes.
        val transport = LinkdRadioTransport.entries.firstOrNull {
            it.name == transportName
        } ?: throw AccountProtocolException("ACCOUNT_PRESENCE_TRANSPORT_INVALID")
        if (transport != LinkdRadioTransport.CELLULAR) throw AccountProtocolException("ACCOUNT_LIVE_TRANSPORT_INVALID")
        val acquiredAt = parseInstant(value.requiredString("acquiredAt"))
        val expiresAt = parseInstant(value.requiredString("expiresAt"))
        // Equal timestamps are rejected: the lease must cover a positive span.
        if (!expiresAt.isAfter(acquiredAt)) throw AccountProtocolException("ACCOUNT_LIVE_FLOOR_EXPIRY_INVALID")
        val floorLeaseId = value.requiredCanonicalUuid("floorLeaseId")
        return LinkdCurrentTalker(
            floorLeaseId = floorLeaseId,
            user = LinkdRadioIdentity(
                userId = user.requiredCanonicalUuid("userId"),
                displayName = user.requiredBoundedString("displayName", 2..50),
                linkdRadioId = user.requiredInt("linkdRadioId", LinkdRadioIdentity.LINKD_RADIO_ID_RANGE),
                rfDmrId = user.optionalInt("rfDmrId", LinkdRadioIdentity.RF_DMR_ID_RANGE),
            ),
            role = user.requiredString("role").let { name -> LinkdRosterRole.entries.firstOrNull { it.name == name } }
                ?: throw AccountProtocolException("ACCOUNT_ROSTER_ROLE_INVALID"),
            deviceBadge = device.requiredString("type").let { name ->
                LinkdDeviceBadge.entries.firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("ACCOUNT_DEVICE_BADGE_INVALID"),
            deviceBadgeVerified = device.requiredBoolean("deviceBadgeVerified"),
            transport = transport,
            targetGroupId = destination.requiredCanonicalUuid("groupId"),
            targetGroupName = destination.requiredBoundedString("name", 2..80),
            acquiredAt = acquiredAt,
            expiresAt = expiresAt,
        )
    }

    private fun parseCallAlert(value: JSONObject): LinkdCallAlert {
        value.requireExactKeys(
            setOf("id", "groupId", "sender", "target", "state", "createdAt", "expiresAt", "resolvedAt"),
        )
        return LinkdCallAlert(
            id = value.requiredCanonicalUuid("id"),
            groupId = value.requiredCanonicalUuid("groupId"),
            sender = parseCallAlertParticipant(value.requiredObject("sender")),
            target = parseCallAlertParticipant(value.requiredObject("target")),
            state = value.requiredString("state").let { name -> LinkdCallAlertState.entries.firstOrNull { it.name == name } }
                ?: throw AccountProtocolException("ACCOUNT_CALL_ALERT_STATE_INVALID"),
            createdAt = parseInstant(value.requiredString("createdAt")),
            expiresAt = parseInstant(value.requiredString("expiresAt")),
            resolvedAt = value.optionalInstant("resolvedAt"),
        )
    }

    /**
     * The participant must hold exactly these keys, even though the caller takes the object with
     * requiredObject, which checks no keys.
     */
    private fun parseCallAlertParticipant(value: JSONObject): LinkdCallAlertParticipant {
        value.requireExactKeys(
            setOf("userId", "displayName", "linkdRadioId", "deviceBadge", "deviceBadgeVerified"),
        )
        return LinkdCallAlertParticipant(
            userId = value.requiredCanonicalUuid("userId"),
            displayName = value.requiredBoundedString("displayName", 2..50),
            linkdRadioId = value.requiredInt("linkdRadioId", LinkdRadioIdentity.LINKD_RADIO_ID_RANGE),
            deviceBadge = value.requiredString("deviceBadge").let { name ->
                LinkdDeviceBadge.entries.firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("ACCOUNT_DEVICE_BADGE_INVALID"),
            deviceBadgeVerified = value.requiredBoolean("deviceBadgeVerified"),
        )
    }

    /**
     * The effect object must hold exactly the keys of its action type. Adding an enum constant
     * breaks this exhaustive when until a branch is added.
     */
    private fun parseAdminActionEffect(
        action: LinkdAdminActionType,
        effect: JSONObject,
    ): LinkdAdminActionEffect = when (action) {
        LinkdAdminActionType.REMOVE -> {
            effect.requireExactKeys(setOf("membershipRemoved"))
            LinkdAdminActionEffect.Removed(
                membershipRemoved = effect.requiredBoolean("membershipRemoved"),
            )
        }
        LinkdAdminActionType.SUSPEND -> {
            effect.requireExactKeys(setOf("suspendedUntil", "cellularConnectionsRevoked"))
            LinkdAdminActionEffect.Suspended(
                suspendedUntil = parseInstant(effect.requiredString("suspendedUntil")),
                cellularConnectionsRevoked = effect.requiredInt("cellularConnectionsRevoked", 0..10_000),
            )
        }
        LinkdAdminActionType.REVOKE_CELLULAR -> {
            effect.requireExactKeys(setOf("cellularConnectionsRevoked"))
            LinkdAdminActionEffect.CellularRevoked(
                cellularConnectionsRevoked = effect.requiredInt("cellularConnectionsRevoked", 0..10_000),
            )
        }
        LinkdAdminActionType.BAN -> {
            effect.requireExactKeys(setOf("membershipRemoved", "banned", "cellularConnectionsRevoked"))
            LinkdAdminActionEffect.Banned(
                membershipRemoved = effect.requiredBoolean("membershipRemoved"),
                banned = effect.requiredBoolean("banned"),
                cellularConnectionsRevoked = effect.requiredInt("cellularConnectionsRevoked", 0..10_000),
            )
        }
        LinkdAdminActionType.RESTORE -> {
            effect.requireExactKeys(setOf("banRemoved", "suspensionCleared", "membershipRestored"))
            LinkdAdminActionEffect.Restored(
                banRemoved = effect.requiredBoolean("banRemoved"),
                suspensionCleared = effect.requiredBoolean("suspensionCleared"),
                membershipRestored = effect.requiredBoolean("membershipRestored"),
            )
        }
    }

    /**
     * Any parse failure maps to one code and keeps the cause.
     */
    private fun parseInstant(value: String): Instant = try {
        Instant.parse(value)
    } catch (thrown: Throwable) {
        throw AccountProtocolException("ACCOUNT_TIMESTAMP_INVALID", thrown)
    }

    private fun canonicalUuidForRequest(value: String): String {
        return try {
            val canonical = UUID.fromString(value).toString()
            // UUID.fromString also accepts short groups such as "1-2-3-4-5" and renders them
            // zero-padded. Comparing with the lower-cased input keeps only the 8-4-4-4-12 form.
            // Upper-case input passes but comes back lower-cased.
            if (canonical != value.lowercase(Locale.ROOT)) {
                throw IllegalArgumentException("OPERATIONS_V2_UUID_INVALID")
            }
            canonical
        } catch (thrown: Throwable) {
            throw AccountProtocolException("OPERATIONS_V2_UUID_INVALID", thrown)
        }
    }

    private fun parseCellularAuthorizationLeaseObject(
        value: JSONObject,
    ): AccountCellularAuthorizationLease {
        val leaseId = value.requiredCanonicalUuid("id")
        val active = value.requiredBoolean("active")
        // An inactive lease is refused, so a returned lease always has active = true.
        if (!active) throw AccountProtocolException("ACCOUNT_CELLULAR_LEASE_INACTIVE")
        val expiresAt = parseInstant(value.requiredString("expiresAt"))
        // Refresh interval is accepted only between 250 and 1000 ms inclusive.
        val refreshIntervalMs = value.requiredLong("refreshIntervalMs", 250L..1_000L)
        return AccountCellularAuthorizationLease(
            leaseId = leaseId,
            active = active,
            expiresAt = expiresAt,
            refreshIntervalMillis = refreshIntervalMs,
        )
    }

    private fun parseLiveKitUrl(value: String): URI {
        return try {
            val uri = URI(value)
            // Only the fixed endpoint is accepted. Port -1 means no port was given, so the default
            // and an explicit 443 are both allowed.
            if (
                uri.scheme != "wss" ||
                uri.host != "voice-service.example" ||
                uri.port !in setOf(-1, 443) ||
                uri.userInfo != null ||
                uri.path != "/livekit" ||
                uri.query != null ||
                uri.fragment != null
            ) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_SERVER_URL_INVALID")
            }
            uri
        } catch (thrown: AccountProtocolException) {
            throw thrown
        } catch (thrown: Throwable) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_SERVER_URL_INVALID", thrown)
        }
    }

    private fun parseLiveKitJwtClaims(
        token: String,
        expectedExpiresAt: Instant,
        expectedIdentity: String,
        expectedRoom: String,
    ): LiveKitJwtClaims {
        val parts = token.split('.')
        // A JWT has exactly three segments. Each may contain only the unpadded base64url alphabet,
        // so "=" padding or any other character is rejected before decoding.
        if (
            parts.size != 3 ||
            parts.any { !it.matches(Regex("[A-Za-z0-9_-]{2,8192}")) }
        ) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_INVALID")
        }
        val decoded = try {
            Base64.getUrlDecoder().decode(parts[1])
        } catch (thrown: Throwable) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_INVALID", thrown)
        }
        // Every exit from this block, including the rethrows below, passes through finally, so the
        // decoded bytes are zeroed whatever the outcome.
        try {
            if (decoded.size !in 2..16_384) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_INVALID")
            }
            val claims = JSONObject(String(decoded, Charsets.UTF_8))
            val allowedClaims = setOf("iss", "sub", "name", "jti", "nbf", "iat", "exp", "video", "linkd")
            // The claim set must match exactly. A missing claim or any extra claim fails the scope
            // check.
            if (claims.keys().asSequence().toSet() != allowedClaims) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            val issuer = claims.requiredString("iss")
            // The issuer must be 1–256 characters with no whitespace. The display name below
            // forbids control characters below 0x20 and DEL.
            if (issuer.length !in 1..256 || issuer.any { it.isWhitespace() }) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            if (claims.requiredString("sub") != expectedIdentity) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            val displayName = claims.requiredString("name")
            if (displayName.length !in 1..80 || displayName.any { it.code < 0x20 || it.code == 0x7f }) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            val jti = claims.requiredCanonicalUuid("jti")
            val exp = claims.requiredLong("exp", 1L..Long.MAX_VALUE)
            val iat = claims.requiredLong("iat", 1L..Long.MAX_VALUE)
            val nbf = claims.requiredLong("nbf", 1L..Long.MAX_VALUE)
            // The token lifetime is fixed: exp must be exactly 60 s after iat, nbf exactly 5 s
            // before iat, and exp must equal the lease expiry in whole seconds. With iat = 1000,
            // only exp = 1060 and nbf = 995 pass.
            if (
                exp - iat != 60L ||
                nbf != iat - 5L ||
                expectedExpiresAt.epochSecond != exp
            ) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_EXPIRY_INVALID")
            }
            val video = claims.requiredExactObject(
                "video",
                setOf("roomJoin", "room", "canPublish", "canSubscribe", "canPublishData", "canPublishSources"),
            )
            val sources = video.optJSONArray("canPublishSources")
                ?: throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            // The grant is listen-only: it must join the expected room and subscribe, with no
            // audio/video publishing, no data publishing and an empty source list.
            val videoGrantMatches = video.requiredBoolean("roomJoin") &&
                video.requiredString("room") == expectedRoom &&
                !video.requiredBoolean("canPublish") &&
                video.requiredBoolean("canSubscribe") &&
                !video.requiredBoolean("canPublishData") &&
                sources.length() == 0
            if (
                !videoGrantMatches
            ) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            val linkd = claims.requiredExactObject(
                "linkd",
                setOf(
                    "v",
                    "grantId",
                    "authorizationLeaseId",
                    "deviceId",
                    "talkgroupId",
                    "sessionGeneration",
                    "membershipGeneration",
                ),
            )
            if (linkd.requiredInt("v", 1..1) != 1) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_INVALID")
            }
            // These two generations are checked for presence and non-negative range, then dropped.
            // They are not part of the returned claims.
            linkd.requiredLong("sessionGeneration", 0L..Long.MAX_VALUE)
            linkd.requiredLong("membershipGeneration", 0L..Long.MAX_VALUE)
            val grantId = linkd.requiredCanonicalUuid("grantId")
            // The grant id inside the linkd object must be the same UUID as the token's jti.
            if (grantId != jti) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            return LiveKitJwtClaims(
                grantId = grantId,
                authorizationLeaseId = linkd.requiredCanonicalUuid("authorizationLeaseId"),
                deviceId = linkd.requiredCanonicalUuid("deviceId"),
                talkgroupId = linkd.requiredCanonicalUuid("talkgroupId"),
            )
        } catch (thrown: AccountProtocolException) {
            throw thrown
        } catch (thrown: Throwable) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_INVALID", thrown)
        } finally {
            // Wipe the decoded payload bytes.
            decoded.fill(0)
        }
    }

    /**
     * The result always uses this fixed prefix. Only the token taken from the input is kept, and
     * any failure while extracting it becomes INVITE_URL_INVALID.
     */
    private fun canonicalInviteUrl(value: String): String = try {
        "https://voice-service.example/signup#invite=${extractInviteToken(value)}"
    } catch (thrown: Throwable) {
        throw AccountProtocolException("ACCOUNT_INVITE_URL_INVALID", thrown)
    }

    /**
     * optJSONObject returns null for an absent field and for a non-object value, so both report
     * FIELD_MISSING.
     */
    private fun JSONObject.requiredObject(name: String): JSONObject =
        optJSONObject(name) ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_MISSING")

}
