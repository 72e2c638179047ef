/*
 * Checks the order in which buildPriorityAwareScanRotation visits a scan list's channels once
 * priority channels are set.
 */
package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.core.model.ScanList
import org.junit.Assert.assertEquals
import org.junit.Test

class PriorityScanRotationTest {

    @Test
    fun priorityChannelsAreVisitedBetweenNormalChannels() {
        val scanList = ScanList(
            id = "s",
            name = "Scan",
            channelIds = listOf("A", "P1", "B", "P2", "C"),
            priorityOneChannelId = "P1",
            priorityTwoChannelId = "P2",
        )

        // P1 comes before every normal channel and P2 before the first and third (A, C). Priority
        // ids listed in channelIds are not visited again as normal channels.
        assertEquals(
            listOf("P1", "P2", "A", "P1", "B", "P1", "P2", "C"),
            buildPriorityAwareScanRotation(scanList),
        )
    }

    @Test
    fun withoutPrioritiesTheListIsScannedInOrder() {
        val scanList = ScanList(id = "s", name = "Scan", channelIds = listOf("A", "B"))

        assertEquals(listOf("A", "B"), buildPriorityAwareScanRotation(scanList))
    }

    @Test
    fun onlyPriorityChannelsScanEachOnce() {
        val scanList = ScanList(
            id = "s",
            name = "Scan",
            channelIds = listOf("P"),
            priorityOneChannelId = "P",
            priorityTwoChannelId = "P",
        )

        // One id set as both priorities and as the only member is visited just once.
        assertEquals(listOf("P"), buildPriorityAwareScanRotation(scanList))
    }
}
