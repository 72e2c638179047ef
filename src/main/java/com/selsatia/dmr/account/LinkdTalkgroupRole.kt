/*
 * Maps each talkgroup role to its lowercase wire string and parses wire strings back into roles.
 */
package com.selsatia.dmr.account

enum class LinkdTalkgroupRole(val wireValue: String) {
    OWNER("owner"),
    ADMIN("admin"),
    MODERATOR("moderator"),
    MEMBER("member");

    companion object {
        /**
         * Input is lowercased first, so "ADMIN" parses to ADMIN; no match throws
         * ACCOUNT_ROLE_INVALID.
         */
        fun fromWire(value: String): LinkdTalkgroupRole =
            entries.firstOrNull { it.wireValue == value.lowercase() }
                ?: throw AccountProtocolException("ACCOUNT_ROLE_INVALID")
    }
}
