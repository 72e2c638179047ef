/*
 * Checks the relay selection policy. bestQualified drops relays that are unavailable or out of
 * bounds and picks the lowest score, and materiallyBetter allows a switch only for both an
 * absolute and a relative gain. The relay helper fixes the region, the evidence id and the time,
 * with jitter 10 and loss 0 unless given.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CellularRelaySelectionPolicyV1Test {

    private fun relay(id: String, rtt: Long, jitter: Long = 10, loss: Double = 0.0, available: Boolean = true) =
        CellularRelayMeasurement(id, "region-a", "evidence-$id", available, rtt, jitter, loss, Instant.EPOCH)

    @Test
    fun bestQualifiedSkipsUnavailableAndOutOfBoundsRelaysAndPrefersLowestScore() {
        // slow and lossy are expected to be excluded despite their low scores, just as down is;
        // only a and b remain.
        val chosen = CellularRelaySelectionPolicyV1.bestQualified(
            listOf(
                relay("down", rtt = 5, available = false),
                relay("slow", rtt = 1_201),
                relay("lossy", rtt = 20, loss = 25.1),
                relay("b", rtt = 80),
                relay("a", rtt = 60, jitter = 20),
            ),
        )
        // a scores 60 + 40 = 100, b scores 80 + 20 = 100: the tie goes to the lower RTT.
        assertEquals("a", chosen?.relayId)
        // A list with no qualified relay gives null rather than a fallback choice.
        assertNull(CellularRelaySelectionPolicyV1.bestQualified(listOf(relay("down", 5, available = false))))
    }

    /**
     * With the default jitter of 10, each score is rtt + 20: rtt 980 against 830 gives 1000
     * against 850, and 380 against 230 gives 400 against 250. The unavailable candidate loses even
     * though its score would be far lower.
     */
    @Test
    fun switchingNeedsBothTheAbsoluteAndTheRelativeImprovement() {
        // 1000 -> 850 gains 150 but only 15%.
        assertFalse(CellularRelaySelectionPolicyV1.materiallyBetter(relay("x", 980), relay("y", 830)))
        // 400 -> 250 gains 150 and 37.5%.
        assertTrue(CellularRelaySelectionPolicyV1.materiallyBetter(relay("x", 380), relay("y", 230)))
        // An unqualified candidate never wins.
        assertFalse(CellularRelaySelectionPolicyV1.materiallyBetter(relay("x", 380), relay("y", 10, available = false)))
    }
}
