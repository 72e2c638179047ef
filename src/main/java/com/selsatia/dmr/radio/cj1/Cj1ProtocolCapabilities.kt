package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.core.model.PrivacyAlgorithm
import kotlin.ranges.IntRange

/**
 * Protocol and privacy capabilities that the current CJ1 build may claim.
 */
data class Cj1ProtocolCapabilities(
    val protocolVersion: String?,
    val moduleFirmware: String?,
    val supportsDmrTier2: Boolean,
    val supportsDirectMode: Boolean,
    val supportsRepeaterMode: Boolean,
    val supportsSeparateInboundOutboundSlots: Boolean,
    /** Radio encryption command accepted on this module/firmware. */
    val supportsEncryptionCommand: Boolean,
    val privacyAlgorithm: PrivacyAlgorithm?,
    val privacyKeyBits: Int?,
    val supportsPrivacyKeyId: Boolean,
    val privacyKeyIdRange: IntRange?,
    val supportsLateEntry: Boolean?,
    val motorolaEnhancedPrivacyVerified: Boolean = false,
)
