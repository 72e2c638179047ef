package com.selsatia.dmr.account

import java.net.URI
import java.util.Locale
import java.util.UUID

internal const val ACCOUNT_MEMBER_ROLE_HTTP_METHOD = "POST"

/**
 * OWNER is the only role that can never be delegated; every other role passes.
 */
fun accountApiDelegatedRoleAllowed(role: LinkdTalkgroupRole): Boolean =
    role != LinkdTalkgroupRole.OWNER

internal const val ACCOUNT_CELLULAR_MUTATION_HTTP_METHOD = "POST"

/**
 * linkedMapOf keeps these headers in the order they are written.
 */
fun accountApiSchemaHeaders(): Map<String, String> = linkedMapOf(
    "X-Linkd-Client" to "android",
    "X-Linkd-Radio-Schema" to "2",
    "X-Linkd-Business-Schema" to "2",
)

internal fun requireExactAccountBaseUri(uri: URI) {
    // Any deviation is rejected: port -1 (none given) or 443 only, path exactly "/api/v1" with no
    // trailing slash, and no user info, query or fragment.
    require(
        uri.scheme == "https" &&
            uri.host == "linkddmr.com" &&
            uri.port in setOf(-1, 443) &&
            uri.userInfo == null &&
            uri.path == "/api/v1" &&
            uri.query == null &&
            uri.fragment == null,
    ) { "ACCOUNT_API_BASE_URL_INVALID" }
}

// Accepts only UUIDs already written in lowercase canonical form.
internal fun canonicalUuid(value: String): String = try {
    val parsed = UUID.fromString(value).toString()
    // fromString accepts text that is not canonical, so the parsed form is compared back. For
    // example "1-2-3-4-5" parses but prints "00000001-0002-0003-0004-000000000005", so it fails
    // here.
    require(parsed == value.lowercase(Locale.ROOT)) { "ACCOUNT_UUID_INVALID" }
    parsed
} catch (throwable: Throwable) {
    // Parse errors and the mismatch above both surface as the same protocol exception and code.
    throw AccountProtocolException("ACCOUNT_UUID_INVALID", throwable)
}

internal fun unsupportedRadioExperience(): AccountApiException = AccountApiException(
    code = "ACCOUNT_RADIO_EXPERIENCE_UNAVAILABLE",
    message = "This server does not advertise the radio experience API.",
)

internal fun unsupportedBusinessWorkspaces(): AccountApiException = AccountApiException(
    code = "BUSINESS_WORKSPACES_UNAVAILABLE",
    message = "Business workspaces are not available from this server.",
)

internal fun unsupportedProfessionalOperations(): AccountApiException = AccountApiException(
    code = "PROFESSIONAL_OPERATIONS_UNAVAILABLE",
    message = "Professional Operations are not available from this server.",
)

internal fun unsupportedCj1Features(): AccountApiException = AccountApiException(
    code = "CJ1_FEATURES_UNAVAILABLE",
    message = "CJ-1 feature controls are not available from this server.",
)

fun accountMemberRolePath(talkgroupId: String, userId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/members/${canonicalUuid(userId)}/role"

fun accountCellularGrantPath(): String = "/cellular/livekit/grants"

fun accountCellularLeaseRefreshPath(leaseId: String): String =
    "/cellular/leases/${canonicalUuid(leaseId)}/refresh"

fun accountCellularFloorRequestPath(leaseId: String): String =
    "/cellular/leases/${canonicalUuid(leaseId)}/floor"

fun accountCellularFloorRenewPath(leaseId: String, floorLeaseId: String): String =
    "/cellular/leases/${canonicalUuid(leaseId)}/floor/${canonicalUuid(floorLeaseId)}/renew"

fun accountPresencePath(talkgroupId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/presence"

fun accountRosterPath(talkgroupId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/roster"

fun accountLiveStatePath(talkgroupId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/live-state"

fun accountCallAlertsPath(talkgroupId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/call-alerts"

fun accountCallAlertPath(talkgroupId: String, alertId: String): String =
    "${accountCallAlertsPath(talkgroupId)}/${canonicalUuid(alertId)}"

fun accountCallAlertResponsePath(talkgroupId: String, alertId: String): String =
    "${accountCallAlertPath(talkgroupId, alertId)}/response"

fun accountAdminActionsPath(talkgroupId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/admin-actions"

/**
 * The idempotency key goes into the path, so it must also be a canonical UUID.
 */
fun accountAdminActionPath(talkgroupId: String, idempotencyKey: String): String =
    "${accountAdminActionsPath(talkgroupId)}/${canonicalUuid(idempotencyKey)}"
