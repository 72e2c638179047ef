/*
 * Whether private calling is enabled, paired with a reason code.
 */
package com.selsatia.dmr.core.model

data class LinkdPrivateCallingCapability(
    val enabled: Boolean,
    val reason: String
)
