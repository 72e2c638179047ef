/*
 * Outgoing call alert, keyed by a string id and naming its target.
 */
package com.selsatia.dmr.core.ui

data class UniversalOutgoingCallAlertUi(
    val id: String,
    val target: UniversalRadioIdentityUi,
)
