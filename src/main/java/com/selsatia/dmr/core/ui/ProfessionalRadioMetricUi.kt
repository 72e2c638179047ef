package com.selsatia.dmr.core.ui

/** Eine farbzugeordnete Funk-Metrik. */
data class ProfessionalRadioMetricUi(
    val label: String,
    val value: String,
    val tone: ProfessionalRadioTone = ProfessionalRadioTone.NEUTRAL,
)
