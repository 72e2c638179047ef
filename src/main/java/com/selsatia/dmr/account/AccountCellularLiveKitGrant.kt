/*
 * A media grant for one cellular session: the room server, token and identities, the group and
 * bound device it was issued for, its expiry and renewal times, the authorization lease, the floor
 * policy and the incoming-archive settings. The runtime checks these against the authorization
 * that requested it before opening a room.
 */
package com.selsatia.dmr.account

import java.net.URI
import java.time.Instant

data class AccountCellularLiveKitGrant(
    val serverUrl: URI,
    val token: String,
    val identity: String,
    val roomName: String,
    val groupId: String,
    val groupName: String,
    val boundDeviceId: String,
    val grantId: String,
    val expiresAt: Instant,
    val renewAfter: Instant,
    val authorizationLease: AccountCellularAuthorizationLease,
    val floor: AccountCellularFloorPolicy,
    val incomingArchive: AccountIncomingArchiveAuthorization = AccountIncomingArchiveAuthorization(),
) {
    /**
     * Only the server URL, times and floor policy are printed, so logging a grant never shows its
     * token, identities, group, device or lease.
     */
    override fun toString(): String {
        return "AccountCellularLiveKitGrant(" +
            "serverUrl=$serverUrl, " +
            "token=<redacted>, " +
            "identity=<redacted>, " +
            "roomName=<redacted>, " +
            "groupId=<redacted>, " +
            "groupName=<redacted>, " +
            "boundDeviceId=<redacted>, " +
            "grantId=<redacted>, " +
            "expiresAt=$expiresAt, " +
            "renewAfter=$renewAfter, " +
            "authorizationLease=<redacted>, " +
            "floor=$floor)"
    }
}
