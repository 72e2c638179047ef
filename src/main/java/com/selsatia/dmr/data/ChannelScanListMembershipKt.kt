/*
 * Copy-returning helpers that add, remove or clean up scan-list membership while keeping both
 * priority slots pointing only at current members.
 */
@file:JvmName("ChannelScanListMembershipKt")

package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.ScanList

/**
 * Appends at the end; if the channel is already a member, the same instance is returned unchanged.
 */
internal fun ScanList.withChannel(channelId: String): ScanList =
    if (channelId in channelIds) this else copy(channelIds = channelIds + channelId)

internal fun ScanList.withoutChannel(channelId: String): ScanList {
    // Removes every occurrence, and clears any priority slot that named the removed channel.
    val remaining = channelIds.filterNot { it == channelId }
    return copy(
        channelIds = remaining,
        priorityOneChannelId = priorityOneChannelId?.takeIf { it in remaining },
        priorityTwoChannelId = priorityTwoChannelId?.takeIf { it in remaining },
    )
}

internal fun ScanList.withValidDistinctMembers(knownChannelIds: Set<String>): ScanList {
    // Keeps the first occurrence of each known ID in its original order.
    val validMembers = channelIds.filter { it in knownChannelIds }.distinct()
    // Priority two is cleared when it equals priority one; for example, both set to c1 leaves only
    // priority one.
    val priorityOne = priorityOneChannelId?.takeIf { it in validMembers }
    return copy(
        channelIds = validMembers,
        priorityOneChannelId = priorityOne,
        priorityTwoChannelId = priorityTwoChannelId?.takeIf { it in validMembers && it != priorityOne },
    )
}
