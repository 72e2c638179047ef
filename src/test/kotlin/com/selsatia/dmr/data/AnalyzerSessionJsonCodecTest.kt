/*
 * Checks how AnalyzerSessionJsonCodec.encode writes a session of analyzer samples as JSON,
 * depending on whether the signal reading is verified as dBm. Each test parses the output back
 * with org.json and inspects it field by field.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.AnalyzerSample
import com.selsatia.dmr.core.model.RadioMode
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyzerSessionJsonCodecTest {

    /**
     * One analog sample with a signal reading of -92 and most optional fields null.
     */
    private val sample = AnalyzerSample(
        timestamp = Instant.parse("2026-01-02T03:04:05Z"),
        frequencyHz = 446_006_250,
        mode = RadioMode.ANALOG_FM,
        rssiDbm = -92,
        berPercent = null,
        colorCode = 1,
        activeSlot = null,
        talkgroup = 9,
        sourceId = null,
        callType = null,
        privacyDetected = false,
        talkerAlias = null,
        audioQualityPercent = null,
    )

    @Test
    fun unverifiedSignalIsExportedRawWithExplicitNulls() {
        val root = JSONObject(AnalyzerSessionJsonCodec.encode(listOf(sample), signalDbmVerified = false))

        assertEquals("CJ1_UNVERIFIED_RAW", root.getString("signalUnits"))
        // When unverified, the reading of -92 moves to signalRaw and rssiDbm is left out entirely,
        // while other null fields are still written as explicit JSON null.
        val exported = root.getJSONArray("samples").getJSONObject(0)
        assertEquals(-92, exported.getInt("signalRaw"))
        assertFalse(exported.has("rssiDbm"))
        assertTrue(exported.isNull("berPercent"))
        assertEquals(446_006_250L, exported.getLong("frequencyHz"))
    }

    @Test
    fun verifiedSignalIsExportedInDbm() {
        // When verified, the same -92 is written under rssiDbm and the units read dBm.
        val root = JSONObject(AnalyzerSessionJsonCodec.encode(listOf(sample), signalDbmVerified = true))

        assertEquals("dBm", root.getString("signalUnits"))
        assertEquals(-92, root.getJSONArray("samples").getJSONObject(0).getInt("rssiDbm"))
    }

    @Test
    fun anEmptySessionIsRefused() {
        // encode refuses an empty sample list with IllegalArgumentException instead of writing an
        // empty session.
        assertThrows(IllegalArgumentException::class.java) {
            AnalyzerSessionJsonCodec.encode(emptyList(), signalDbmVerified = true)
        }
    }
}
