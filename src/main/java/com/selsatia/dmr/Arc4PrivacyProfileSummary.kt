/*
 * Immutable value holding a profile's ids, optional key id, stored-key flag, interop status and
 * optional rotation time.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.InteropStatus
import java.time.Instant

data class Arc4PrivacyProfileSummary(
    val profileId: String,
    val alias: String,
    val keyId: Int?,
    val keyStored: Boolean,
    val interopStatus: InteropStatus,
    val rotationAt: Instant?,
)
