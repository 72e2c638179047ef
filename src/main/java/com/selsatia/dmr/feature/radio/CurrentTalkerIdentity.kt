/*
 * Holds the resolved caller and destination for the current call: ids, names, call type, and
 * whether the caller is a saved contact.
 */
package com.selsatia.dmr.feature.radio

import com.selsatia.dmr.core.model.CallType

data class CurrentTalkerIdentity(
    val sourceRadioId: Int?,
    val sourceName: String?,
    val sourceSaved: Boolean,
    val callType: CallType?,
    val destinationTalkgroupId: Int?,
    val destinationTalkgroupName: String?,
    val destinationRadioId: Int?,
    val destinationRadioName: String?,
)
