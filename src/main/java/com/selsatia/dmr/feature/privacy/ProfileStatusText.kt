/*
 * Builds the label for one privacy profile's button from the profile's own flags and the radio
 * connection state, so the label shows why the profile can or cannot be used now.
 */
package com.selsatia.dmr.feature.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ProfileStatusText(
    private val active: Boolean,
    private val profile: EnhancedPrivacyProfileUi,
    private val state: EnhancedPrivacyUiState,
    private val assigned: Boolean,
) {
    // Label of the profile's "use" button, shown inside the button row.
    @Composable
    fun invoke(
        scope: RowScope,
    ) {
        // Checks run in order: active first, then an unusable key, then whether a connected DMR
        // channel with a non-null name is current.
        Text(
            if (active) "ACTIVE ON CURRENT CHANNEL" else if (!profile.usable) {
                "KEY UNAVAILABLE"
            } else if (state.connected && state.currentChannelName != null && state.currentChannelIsDmr) {
                when {
                    // Eligibility is checked before assignment, so an assigned key on an
                    // unsupported channel still asks for a supported one.
                    !state.currentChannelEligible -> "SELECT A SUPPORTED SIMPLEX DMR CHANNEL"
                    assigned -> "APPLY ASSIGNED KEY"
                    else -> "USE ON CURRENT CHANNEL"
                }
            } else "SELECT A CONNECTED DMR CHANNEL",
        )
    }
}
