/*
 * Immutable bundle of labels and values, with a ProfessionalRadioTone paired to the operation,
 * connection and floor fields; as a data class, two presentations compare equal when every field
 * matches.
 */
package com.selsatia.dmr.feature.cellular

import com.selsatia.dmr.core.ui.ProfessionalRadioTone

internal data class CellularRadioOperatorPresentation(
    val contextLabel: String,
    val channelName: String,
    val operationLabel: String,
    val operationTone: ProfessionalRadioTone,
    val channelDetail: String,
    val activityLine: String,
    val connectionValue: String,
    val connectionTone: ProfessionalRadioTone,
    val floorValue: String,
    val floorTone: ProfessionalRadioTone,
    val activeValue: String,
    val routeValue: String,
    val latencyValue: String,
    val qualityValue: String,
    val identityValue: String,
)
