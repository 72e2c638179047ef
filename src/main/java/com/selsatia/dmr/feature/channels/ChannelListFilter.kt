/*
 * Enumerates four filter choices a channel list can be narrowed by.
 */
package com.selsatia.dmr.feature.channels

enum class ChannelListFilter {
    ALL,
    FAVORITES,
    DMR,
    ANALOG,
}
