/*
 * Directory state for one group, with nullable group fields; the active list, its preview and the
 * total are separate values that this class never checks against each other.
 */
package com.selsatia.dmr.core.ui

data class UniversalRadioDirectoryUiState(
    val groupId: String?,
    val groupName: String?,
    val groupRoleLabel: String?,
    val activeRadios: List<UniversalActiveRadioUi>,
    val activeRadioPreview: List<UniversalActiveRadioUi>,
    val activeRadioTotal: Int,
    val restrictedRadios: List<UniversalRestrictedRadioUi>,
)
