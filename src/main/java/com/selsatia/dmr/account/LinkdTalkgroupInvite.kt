/*
 * Immutable invite record holding a token and URL for one talkgroup id.
 */
package com.selsatia.dmr.account

data class LinkdTalkgroupInvite(
    val id: String,
    val token: String,
    val inviteUrl: String,
    val expiresAt: String,
    val role: LinkdTalkgroupRole,
    val maxUses: Int,
    val talkgroupId: String,
) {
    /**
     * Returns a constant string, so printing an invite never exposes its token or URL.
     */
    override fun toString(): String =
        "LinkdTalkgroupInvite(id=<redacted>, token=<redacted>, inviteUrl=<redacted>)"
}
