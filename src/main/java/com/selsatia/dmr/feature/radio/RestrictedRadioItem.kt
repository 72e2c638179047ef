/*
 * Renders one row of a lazy list of restricted radios: the radio's name in bold, then its id and
 * restriction label in the warning colour. Where allowed, it also shows a restore button. Pressing
 * the button clears the shared reason text and stores a pending RESTORE target in shared Compose
 * state, the same way AdminActionSelected stages other actions.
 */
package com.selsatia.dmr.feature.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.UniversalRadioExperienceUiState
import com.selsatia.dmr.core.ui.UniversalRestrictedRadioUi

internal class RestrictedRadioItem(
    private val items: List<UniversalRestrictedRadioUi>,
    private val adminActionsEnabled: Boolean,
    private val reasonDelegate: MutableState<String>,
    private val pendingAdminDelegate: MutableState<CompactAdminTarget?>,
    private val experience: UniversalRadioExperienceUiState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexes straight into items, so the caller must pass an index below items.size or this
        // throws.
        val ui = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(ui.identity.displayName, fontWeight = FontWeight.Bold)
            Text("ID ${ui.identity.linkdRadioId} • ${ui.restrictionLabel}", color = LinkdColors.warning)
            // The button appears only when admin actions are enabled and this radio lists RESTORE
            // among its allowed actions; otherwise the row is display-only.
            if (adminActionsEnabled && ui.allowedAdminActions.contains(LinkdAdminActionType.RESTORE)) {
                // The click throws IllegalStateException if the experience has no group id. Unlike
                // AdminActionSelected, bannedSubject here copies the radio's membershipRestore
                // flag.
                OutlinedButton(
                    onClick = {
                        var reason by reasonDelegate
                        reason = ""
                        var pendingAdmin by pendingAdminDelegate
                        pendingAdmin = CompactAdminTarget(
                            talkgroupId = experience.groupId ?: error("Required value was null."),
                            action = LinkdAdminActionType.RESTORE,
                            userId = ui.identity.userId,
                            displayName = ui.identity.displayName,
                            linkdRadioId = ui.identity.linkdRadioId,
                            bannedSubject = ui.membershipRestore,
                        )
                    },
                ) {
                    // The label follows the same flag sent as bannedSubject, so true shows RESTORE
                    // MEMBERSHIP and false shows RESTORE ACCESS.
                    Text(if (ui.membershipRestore) "RESTORE MEMBERSHIP" else "RESTORE ACCESS")
                }
            }
        }
    }
}
