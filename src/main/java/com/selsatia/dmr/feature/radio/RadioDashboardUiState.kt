/*
 * Holds one immutable snapshot of everything the radio dashboard shows: the selected zone and
 * contact, live radio state, any pending channel, capabilities, scan and privacy, PTT feedback,
 * and the current source and destination of traffic. Every field has a default, so the screen can
 * draw before real data arrives, and changes are made by copying with new values.
 */
package com.selsatia.dmr.feature.radio

import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.ui.UniversalRadioExperienceUiState

/**
 * Nullable IDs and names stay null until known. Every Boolean starts false except
 * cj1CoordinatorSelected, which starts true.
 */
data class RadioDashboardUiState(
    val zoneName: String = "No zone",
    val contactName: String = "No contact",
    val contactDmrId: Int? = null,
    val localRadioId: Int? = null,
    val radioState: RadioState = RadioState(),
    val pendingChannelId: String? = null,
    val pendingChannelName: String? = null,
    val capabilities: RadioCapabilities = RadioCapabilities(),
    val cj1CoordinatorSelected: Boolean = true,
    val scanEnabled: Boolean = false,
    val privacyLabel: String = "Privacy off",
    val privacyActive: Boolean = false,
    val physicalPttInputPressed: Boolean = false,
    val pttValidationMessage: String? = null,
    val txTimeoutWarning: String? = null,
    val currentSourceRadioId: Int? = null,
    val currentSourceName: String? = null,
    val currentSourceSaved: Boolean = false,
    val currentDestinationId: Int? = null,
    val currentDestinationName: String? = null,
    val currentDestinationRadioId: Int? = null,
    val currentDestinationRadioName: String? = null,
    val radioExperience: UniversalRadioExperienceUiState = UniversalRadioExperienceUiState.Empty,
)
