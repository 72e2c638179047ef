/*
 * Turns a chosen admin action for an active radio into a staged admin target. Each call clears the
 * shared reason text, then writes a new CompactAdminTarget built from the experience's group and
 * the radio's identity into the shared pending state. Both values live in Compose MutableState, so
 * anything reading them sees the update.
 */
package com.selsatia.dmr.feature.radio

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.ui.UniversalActiveRadioUi
import com.selsatia.dmr.core.ui.UniversalRadioExperienceUiState

private class AdminActionSelected(
    private val experience: UniversalRadioExperienceUiState,
    private val radio: UniversalActiveRadioUi,
    private val reasonDelegate: MutableState<String>,
    private val pendingAdminDelegate: MutableState<CompactAdminTarget?>,
) : (LinkdAdminActionType) -> Unit {
    override fun invoke(action: LinkdAdminActionType) {
        // The by-delegates read and write straight through to the MutableState objects passed in,
        // not to local copies.
        var reason by reasonDelegate
        reason = ""
        var pendingAdmin by pendingAdminDelegate
        // Throws IllegalStateException if the experience has no group id. Actions chosen here
        // always set bannedSubject to false.
        pendingAdmin = CompactAdminTarget(
            talkgroupId = experience.groupId ?: error("Required value was null."),
            action = action,
            userId = radio.identity.userId,
            displayName = radio.identity.displayName,
            linkdRadioId = radio.identity.linkdRadioId,
            bannedSubject = false,
        )
    }
}
