package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.core.model.CapabilityEvidence
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.ScanList

internal fun buildPriorityAwareScanRotation(scanList: ScanList): List<String> {
    val priorityOne = scanList.priorityOneChannelId
    val priorityTwo = scanList.priorityTwoChannelId
    if (priorityOne == null && priorityTwo == null) return scanList.channelIds

    val normalChannels = scanList.channelIds.filter { channelId ->
        channelId != priorityOne && channelId != priorityTwo
    }
    if (normalChannels.isEmpty()) {
        // distinct keeps one entry when both priorities name the same channel.
        return listOfNotNull(priorityOne, priorityTwo).distinct()
    }

    return buildList {
        normalChannels.forEachIndexed { index, channelId ->
            priorityOne?.let { add(it) }
            // With priority one set, priority two joins every other slot: normals A,B,C give
            // P1,P2,A,P1,B,P1,P2,C.
            if (priorityTwo != null && (priorityOne == null || index % 2 == 0)) {
                add(priorityTwo)
            }
            add(channelId)
        }
    }
}

class Cj1RadioController {
    companion object {
        /** What the CJ-1 public API documents (analog FM and DMR Tier II), before firmware is verified. */
        val publicApiCapabilities = RadioCapabilities(
            analogFm = true,
            dmrTier2 = true,
            evidence = CapabilityEvidence.PUBLIC_API_DOCUMENTATION,
        )
    }
}
