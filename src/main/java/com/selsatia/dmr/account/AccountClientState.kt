/*
 * Holds the whole account client state as one immutable value. It covers authentication, the user
 * and session expiry, registered devices, cloud talkgroups, business data, the selected talkgroup
 * and its members, radio capabilities and live data, admin recovery, and busy, notice and error
 * flags. The defaults describe a session still restoring with nothing loaded. Updates are made by
 * copying with changed fields.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.business.BusinessClientState
import com.selsatia.dmr.core.model.LinkdCallAlertSnapshot
import com.selsatia.dmr.core.model.LinkdRadioCapabilities
import com.selsatia.dmr.core.model.LinkdRadioLiveState
import com.selsatia.dmr.core.model.LinkdRadioRosterSnapshot
import java.time.Instant

data class AccountClientState(
    val authentication: AccountAuthenticationState = AccountAuthenticationState.RESTORING,
    val user: LinkdAccountUser? = null,
    val sessionExpiresAt: Instant? = null,
    val serverValidated: Boolean = false,
    val devices: List<LinkdAccountDevice> = emptyList(),
    val talkgroups: List<LinkdCloudTalkgroup> = emptyList(),
    val business: BusinessClientState = BusinessClientState(),
    val selectedTalkgroupId: String? = null,
    val members: List<LinkdTalkgroupMember> = emptyList(),
    val radioCapabilities: LinkdRadioCapabilities = LinkdRadioCapabilities.Unavailable,
    val roster: LinkdRadioRosterSnapshot? = null,
    val liveState: LinkdRadioLiveState? = null,
    val callAlerts: LinkdCallAlertSnapshot? = null,
    val adminRecovery: AccountAdminRecoveryState? = null,
    val radioExperienceError: String? = null,
    val radioExperienceErrorCode: String? = null,
    val busy: Boolean = false,
    val notice: String? = null,
    val error: String? = null,
) {
    /**
     * Logs counts and phases instead of contents: the user is always redacted, and lists appear
     * only as sizes. Session expiry, selected talkgroup, capabilities, live state, call alerts and
     * radio experience errors are left out.
     */
    override fun toString(): String = buildString {
        append("AccountClientState(")
        append("authentication=").append(authentication).append(", ")
        append("user=<redacted>, ")
        append("deviceCount=").append(devices.size).append(", ")
        append("talkgroupCount=").append(talkgroups.size).append(", ")
        append("businessOrganizationCount=").append(business.organizations.size).append(", ")
        append("memberCount=").append(members.size).append(", ")
        append("serverValidated=").append(serverValidated).append(", ")
        // A null roster prints as 0, the same as an empty member list.
        append("rosterCount=").append(roster?.members?.size ?: 0).append(", ")
        // Shows only the recovery phase, or null when adminRecovery is null.
        append("adminRecovery=").append(adminRecovery?.phase).append(", ")
        append("busy=").append(busy).append(", ")
        append("notice=").append(notice).append(", ")
        append("error=").append(error).append(")")
    }
}
