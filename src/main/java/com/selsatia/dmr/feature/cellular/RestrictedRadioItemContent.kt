/*
 * Draws one row of a lazy list of restricted radios; a lazy list calls it with an item index. The
 * row gets a restore handler only when admin actions are enabled and the radio lists RESTORE among
 * its allowed admin actions. Otherwise it gets null. The handler clears the shared reason text,
 * hides the directory and records a pending RESTORE confirmation with the radio's identity and
 * membership-restore data.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.ui.UniversalRadioExperienceUiState
import com.selsatia.dmr.core.ui.UniversalRestrictedRadioUi

internal class RestrictedRadioItemContent(
    private val items: List<UniversalRestrictedRadioUi>,
    private val adminActionsEnabled: Boolean,
    private val adminReason: MutableState<String>,
    private val showDirectory: MutableState<Boolean>,
    private val pendingAdmin: MutableState<PendingAdminConfirmation?>,
    private val experience: UniversalRadioExperienceUiState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ui = items[index]
        CellularRestrictedRadioRow(ui,if(adminActionsEnabled && LinkdAdminActionType.RESTORE in ui.allowedAdminActions) { ->
            adminReason.value = ""
            showDirectory.value = false
            // checkNotNull throws IllegalStateException when tapped if the experience has no group
            // id.
            pendingAdmin.value = PendingAdminConfirmation(
                groupId = checkNotNull(experience.groupId),
                actionType = LinkdAdminActionType.RESTORE,
                userId = ui.identity.userId,
                displayName = ui.identity.displayName,
                linkdRadioId = ui.identity.linkdRadioId,
                membershipRestore = ui.membershipRestore)
        } else {
            null
        },)
    }
}
