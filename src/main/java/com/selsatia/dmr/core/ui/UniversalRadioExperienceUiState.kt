/*
 * Immutable screen state for the radio experience, combining the local identity, the group
 * details, the current talker, active radios with a separate preview list and total count,
 * incoming and outgoing call alerts, restricted radios, and optional admin recovery data.
 */
package com.selsatia.dmr.core.ui

data class UniversalRadioExperienceUiState(
    val localIdentity: UniversalRadioIdentityUi?,
    val groupId: String?,
    val groupName: String?,
    val groupRoleLabel: String?,
    val currentTalker: UniversalCurrentTalkerUi?,
    val activeRadios: List<UniversalActiveRadioUi>,
    val activeRadioPreview: List<UniversalActiveRadioUi>,
    val activeRadioTotal: Int,
    val incomingCallAlerts: List<UniversalIncomingCallAlertUi>,
    val outgoingCallAlerts: List<UniversalOutgoingCallAlertUi>,
    val restrictedRadios: List<UniversalRestrictedRadioUi>,
    val callAlertsAvailable: Boolean,
    val adminRecovery: UniversalAdminRecoveryUi? = null,
) {
    companion object {
        /**
         * Starting state before anything is known: every nullable field is null, every list is
         * empty, the total is zero, call alerts are unavailable, and adminRecovery keeps its null
         * default.
         */
        val Empty = UniversalRadioExperienceUiState(
            localIdentity = null,
            groupId = null,
            groupName = null,
            groupRoleLabel = null,
            currentTalker = null,
            activeRadios = emptyList(),
            activeRadioPreview = emptyList(),
            activeRadioTotal = 0,
            incomingCallAlerts = emptyList(),
            outgoingCallAlerts = emptyList(),
            restrictedRadios = emptyList(),
            callAlertsAvailable = false,
        )
    }
}
