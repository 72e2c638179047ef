/*
 * Draws one row of a lazy list of active radios; a lazy list calls it with an item index. It reads
 * the radio at that index and passes it to CellularActiveRadioRow together with the call-alert
 * callback. The three MutableState fields are shared with the caller, and the admin handler below
 * writes to all of them.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.ui.UniversalActiveRadioUi
import com.selsatia.dmr.core.ui.UniversalRadioExperienceUiState

internal class ActiveRadioItemContent(
    private val items: List<UniversalActiveRadioUi>,
    private val onSendCallAlert: (LinkdAdminActionType) -> Unit,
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
        // When admin actions are disabled, the row gets null instead of an admin handler.
        // Otherwise the handler clears the reason text, hides the directory and records a
        // confirmation for the chosen action.
        CellularActiveRadioRow(ui,onSendCallAlert,if(adminActionsEnabled) { action ->
            adminReason.value = ""
            showDirectory.value = false
            // checkNotNull throws IllegalStateException when the handler runs if the experience
            // has no group id.
            pendingAdmin.value = PendingAdminConfirmation(
                groupId = checkNotNull(experience.groupId),
                actionType = action,
                userId = ui.identity.userId,
                displayName = ui.identity.displayName,
                linkdRadioId = ui.identity.linkdRadioId)
        } else {
            null
        },)
    }
}
