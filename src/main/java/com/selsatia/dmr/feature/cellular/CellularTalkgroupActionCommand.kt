/*
 * Three talkgroup action values, with NONE first in declaration order.
 */
package com.selsatia.dmr.feature.cellular

enum class CellularTalkgroupActionCommand {
    NONE,
    JOIN,
    REFRESH_MEMBERSHIP,
}
