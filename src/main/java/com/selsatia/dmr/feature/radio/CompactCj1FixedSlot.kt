/*
 * Names five fixed slots, declared from STATUS to PRIMARY_CONTROL.
 */
package com.selsatia.dmr.feature.radio

enum class CompactCj1FixedSlot {
    STATUS,
    HERO,
    TECHNICAL_AND_LINKD,
    QUICK_ACTIONS,
    PRIMARY_CONTROL
}
