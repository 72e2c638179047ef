/*
 * Renders one privacy profile as a read-only evidence card. The profile at the given index is
 * first checked by RadioValidation.privacyProfile against the radio capabilities and the gate's
 * firmware, app-version and production-build values, and its metadata is then listed as
 * label-value rows. Each call reads items[index], so the list and the index must agree. The card
 * shows production use as blocked and the self-check as BLOCKED on every path; the validation
 * result only supplies the explanatory message.
 */
package com.selsatia.dmr.feature.privacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.PrivacyProfile
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors

internal class PrivacyProfileItem(
    private val items: List<PrivacyProfile>,
    private val capabilities: RadioCapabilities?,
    private val gate: PrivacyGateState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]
        // Validation runs on every recomposition, and capabilities may be null; it is passed
        // through unchanged.
        val result = RadioValidation.privacyProfile(
            profile,
            capabilities,
            gate.connectedModuleFirmware,
            gate.appVersion,
            gate.productionBuild,
        )
        LinkdCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(profile.name, style = MaterialTheme.typography.titleMedium)
                EvidenceRow("Production use", "OFF \u00b7 BLOCKED")
                // Enum names are shown with underscores replaced by spaces, so a name A_B displays
                // as "A B".
                EvidenceRow("Type", profile.algorithm.name.replace('_', ' '))
                EvidenceRow("Alias", profile.name)
                // Missing key metadata falls back to "Unavailable", while the verification fields
                // below fall back to "None".
                EvidenceRow("Key ID", profile.keyId?.toString() ?: "Unavailable")
                EvidenceRow("Key slot", profile.keySlot?.toString() ?: "Unavailable")
                EvidenceRow("Interop status", profile.interopStatus.name.replace('_', ' '))
                EvidenceRow("Module firmware", profile.verifiedModuleFirmware ?: "None")
                EvidenceRow("Verified app", profile.verifiedAppVersion ?: "None")
                EvidenceRow(
                    "Motorola models",
                    profile.verifiedMotorolaModels.takeIf(List<String>::isNotEmpty)?.joinToString() ?: "None",
                )
                EvidenceRow("Verified date", profile.verifiedAt?.toString() ?: "None")
                EvidenceRow("Rotation date", profile.rotationAt?.toString() ?: "None")
                // Only key metadata is displayed; the card never reads a key value.
                Text(
                    "Key value: unavailable in the metadata view",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Shows the message of the first validation issue, or a fixed fallback sentence
                // when the result has no issues.
                Text(
                    "Compatibility self-check: BLOCKED. ${result.issues.firstOrNull()?.message ?: "Capability evidence does not authorize encrypted transmit."}",
                    color = LinkdColors.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
