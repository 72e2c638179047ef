/*
 * Incoming call alert, keyed by a string id and naming its sender.
 */
package com.selsatia.dmr.core.ui

data class UniversalIncomingCallAlertUi(
    val id: String,
    val sender: UniversalRadioIdentityUi,
)
