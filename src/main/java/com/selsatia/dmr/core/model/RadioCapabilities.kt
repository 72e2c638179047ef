/*
 * Holds what a radio supports as one immutable value: boolean feature flags, frequency ranges,
 * privacy algorithms, key parameters and the evidence behind them. By default, each flag is false,
 * each collection is empty, each nullable field is null and evidence is UNKNOWN, so a bare
 * RadioCapabilities() claims nothing.
 */
package com.selsatia.dmr.core.model

/**
 * As a data class it compares by value and can be varied with copy(), for example copy(dmrTier2 =
 * true). The nullable supportsLateEntry, privacyKeyBits and privacyKeyIdRange keep null apart from
 * false or a number.
 */
data class RadioCapabilities(
    val analogFm: Boolean = false,
    val dmrTier2: Boolean = false,
    val directMode: Boolean = false,
    val repeaterMode: Boolean = false,
    val groupCalls: Boolean = false,
    val privateCalls: Boolean = false,
    val allCall: Boolean = false,
    val scan: Boolean = false,
    val monitor: Boolean = false,
    val rawDmrMetadata: Boolean = false,
    val rssi: Boolean = false,
    val rssiDbmVerified: Boolean = false,
    val ber: Boolean = false,
    val physicalPtt: Boolean = false,
    val separateInboundOutboundSlots: Boolean = false,
    val supportedFrequencyRanges: List<FrequencyRange> = emptyList(),
    val supportedPrivacyAlgorithms: Set<PrivacyAlgorithm> = emptySet(),
    val privacyKeyBits: Int? = null,
    val privacyKeyIdRange: IntRange? = null,
    val supportsLateEntry: Boolean? = null,
    val cj1V012Arc4DirectSimplexGroupTs1Verified: Boolean = false,
    val motorolaEnhancedPrivacyVerified: Boolean = false,
    val microphoneGainCommand: Boolean = false,
    val activeChannelReadback: Boolean = false,
    val codeplugReadback: Boolean = false,
    val evidence: CapabilityEvidence = CapabilityEvidence.UNKNOWN,
)
