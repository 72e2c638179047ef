package com.selsatia.dmr.core.ui

/** Eine Bedienaktion, als UI-Modell vorbereitet. */
data class ProfessionalRadioActionUi(
    val label: String,
    val accessibilityLabel: String,
    val onClick: (() -> Unit)?,
    val selected: Boolean = false,
    val attention: Boolean = false,
)
