package com.selsatia.dmr.core.ui

/** Ein einzelner Statuspunkt. */
data class ProfessionalRadioStatusUi(
    val label: String,
    val value: String,
    val tone: ProfessionalRadioTone = ProfessionalRadioTone.NEUTRAL,
    val accessibilityLabel: String = "$label $value",
)
