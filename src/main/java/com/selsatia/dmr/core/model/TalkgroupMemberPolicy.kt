/*
 * Membership policy options for a talkgroup; Talkgroup defaults to LOCAL_CONFIGURATION.
 */
package com.selsatia.dmr.core.model

enum class TalkgroupMemberPolicy {
    LOCAL_CONFIGURATION,
    SIGNED_MEMBERSHIP_REQUIRED
}
