/*
 * Lists the three roles a talkgroup membership can hold.
 */
package com.selsatia.dmr.cellular

enum class CellularTalkgroupMembershipRoleV1 {
    MEMBER,
    PRIORITY,
    EMERGENCY
}
