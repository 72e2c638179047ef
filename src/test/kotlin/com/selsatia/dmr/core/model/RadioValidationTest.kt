/*
 * Exercises RadioValidation's per-entity checks and TransmitGate, reading either the isValid flag
 * of each result or the field names of its issues. Channel checks take an optional
 * RadioCapabilities. Passing the UHF capabilities adds the frequency-range checks, while without
 * them a 146.52 MHz channel is valid. Scan list and RX group checks take the set of known ids that
 * their members must resolve against.
 */
package com.selsatia.dmr.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RadioValidationTest {
    /**
     * A radio that covers only 400 to 480 MHz and supports analog FM and DMR Tier II.
     */
    private val uhf = RadioCapabilities(
        analogFm = true,
        dmrTier2 = true,
        supportedFrequencyRanges = listOf(FrequencyRange(400_000_000L, 480_000_000L)),
    )

    /**
     * A DMR channel at 446.00625 MHz using slot 1 for both receive and transmit. Only colorCode
     * can be varied through the parameter.
     */
    private fun dmrChannel(colorCode: Int? = 1) = RadioChannel(
        id = "ch1",
        zoneId = "z1",
        name = "Ops",
        position = 0,
        mode = RadioMode.DMR_TIER_II,
        rxFrequencyHz = 446_006_250L,
        txFrequencyHz = 446_006_250L,
        receiveOnly = false,
        colorCode = colorCode,
        receiveTimeSlot = 1,
        transmitTimeSlot = 1,
        callType = CallType.GROUP,
    )

    @Test
    fun channelChecksDmrFieldsAndTheRadiosFrequencyRanges() {
        assertTrue(RadioValidation.channel(dmrChannel(), uhf).isValid)
        // Colour code 16 is rejected and reported under the colorCode field alone, while the
        // default of 1 passes.
        assertEquals(listOf("colorCode"), RadioValidation.channel(dmrChannel(colorCode = 16)).issues.map { it.field })
        val vhf = dmrChannel().copy(rxFrequencyHz = 146_520_000L, txFrequencyHz = 146_520_000L)
        assertTrue(RadioValidation.channel(vhf).isValid)
        // Against the 400 to 480 MHz range, 146.52 MHz fails on both receive and transmit, and the
        // issues are reported in that order.
        assertEquals(listOf("rxFrequency", "txFrequency"), RadioValidation.channel(vhf, uhf).issues.map { it.field })
    }

    @Test
    fun analogToneMustBeInTheCatalog() {
        val analog = dmrChannel().copy(mode = RadioMode.ANALOG_FM, analogRxTone = AnalogTone(AnalogTone.Type.CTCSS, "67.0"))
        assertTrue(RadioValidation.channel(analog).isValid)
        // A DCS code of 999 is not in the catalogue, so one bad transmit tone invalidates a
        // channel whose receive tone is accepted.
        assertFalse(RadioValidation.channel(analog.copy(analogTxTone = AnalogTone(AnalogTone.Type.DCS_NORMAL, "999"))).isValid)
    }

    @Test
    fun contactIdRangeDependsOnCallType() {
        // 0xFF_FFFF (16,777,215) is accepted as an all-call id but refused for a group contact. A
        // group contact with id 9 still fails when its name is blank.
        assertTrue(RadioValidation.contact(Contact("c1", "All", 0xFF_FFFF, CallType.ALL_CALL)).isValid)
        assertFalse(RadioValidation.contact(Contact("c2", "Group", 0xFF_FFFF, CallType.GROUP)).isValid)
        assertFalse(RadioValidation.contact(Contact("c3", "", 9, CallType.GROUP)).isValid)
    }

    @Test
    fun zoneNeedsANameAndScanListsAndRxGroupsNeedKnownMembers() {
        assertTrue(RadioValidation.zone(Zone("z1", "Home", 0)).isValid)
        assertFalse(RadioValidation.zone(Zone("z1", " ", 0)).isValid)
        // Priority channel ch2 is a known channel but is not a member of this scan list, and that
        // alone makes the list invalid.
        assertFalse(RadioValidation.scanList(ScanList("s1", "Scan", listOf("ch1"), priorityOneChannelId = "ch2"), setOf("ch1", "ch2")).isValid)
        assertFalse(RadioValidation.scanList(ScanList("s1", "Scan", listOf("gone")), setOf("ch1")).isValid)
        assertTrue(RadioValidation.rxGroup(RxGroupList("r1", "RX", listOf("g1")), setOf("g1")).isValid)
        // p1 is not among the known contact ids, so the RX group fails.
        assertFalse(RadioValidation.rxGroup(RxGroupList("r1", "RX", listOf("p1")), setOf("g1")).isValid)
    }

    @Test
    fun aBusyChannelBlocksTransmitWhenItsAdmitCriterionWantsAClearChannel() {
        val busy = RadioState(connection = ConnectionState.CONNECTED, channelBusy = true)
        val channel = dmrChannel().copy(busyChannelLockout = false, admitCriteria = AdmitCriteria.CHANNEL_FREE)
        // Busy channel lockout is off, yet the CHANNEL_FREE admit criterion still produces exactly
        // one busy issue while PTT is held. The empty ValidationResult adds no issues of its own.
        val issues = TransmitGate.validate(TransmitContext(busy, uhf, channel, ValidationResult(), pttHeld = true)).issues
        assertEquals(listOf("busy"), issues.map { it.field })
    }
}
