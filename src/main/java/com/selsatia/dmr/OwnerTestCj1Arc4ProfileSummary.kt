/*
 * Value holding a provisioned flag with nullable keyId and rotationAt.
 */
package com.selsatia.dmr

import java.time.Instant

data class OwnerTestCj1Arc4ProfileSummary(
    val provisioned: Boolean,
    val keyId: Int?,
    val rotationAt: Instant?,
)
