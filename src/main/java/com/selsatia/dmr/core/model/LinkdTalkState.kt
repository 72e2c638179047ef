/*
 * Three talk states a roster member can be in, used by LinkdRosterMember.
 */
package com.selsatia.dmr.core.model

enum class LinkdTalkState {
    TALKING,
    LISTENING,
    OFFLINE,
}
