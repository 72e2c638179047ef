/*
 * Pairs the current talker's identity with a destination label.
 */
package com.selsatia.dmr.core.ui

data class UniversalCurrentTalkerUi(
    val identity: UniversalRadioIdentityUi,
    val destinationLabel: String,
)
