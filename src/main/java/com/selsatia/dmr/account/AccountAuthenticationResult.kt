/*
 * Groups an account session with its device and the talkgroup joined, if any.
 */
package com.selsatia.dmr.account

data class AccountAuthenticationResult(
    val session: AccountSession,
    val device: LinkdAccountDevice,
    val joinedTalkgroup: LinkdCloudTalkgroup?,
) {
    /**
     * Replaces the session with a placeholder in string output.
     */
    override fun toString(): String =
        "AccountAuthenticationResult(session=<redacted>, device=$device, joinedTalkgroup=$joinedTalkgroup)"
}
