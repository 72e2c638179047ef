/*
 * Renders one organization's card inside a caller's column: a header with its name and
 * role/status, then one full-width button per property, or a note when it has none. Which button
 * shows as selected depends on both `selected` and `state.selectedPropertyId`. Tapping any other
 * button reports the organization and property ids through onSelectProperty, and those taps are
 * disabled while `busy` is true.
 */
package com.selsatia.dmr.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.selsatia.dmr.core.ui.LinkdColors

/**
 * Card body for one organization: a header row with name, role and status,
 * then one button per property.
 */
@Composable
internal fun ColumnScope.BusinessCardContent(
    org: BusinessOrganization,
    selected: Boolean,
    state: BusinessClientState,
    busy: Boolean,
    onSelectProperty: (String, String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(org.name, style = MaterialTheme.typography.titleMedium)
            // Role and status are shown by their `name`, joined by a bullet, and the brighter
            // color marks the selected organization.
            Text(
                "${org.role.name} • ${org.status.name}",
                color = if (selected) LinkdColors.primaryBlueBright else LinkdColors.textSecondary,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    org.properties.forEach { prop ->
        val isSelected = selected && prop.id == state.selectedPropertyId
        val scopeLabel = org.displayLabels.site.uppercase()
        if (isSelected) {
            // The current property is shown as a disabled "SELECTED" button.
            Button(
                onClick = {},
                enabled = false,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("$scopeLabel • ${prop.name} • SELECTED") }
        } else {
            // Ids are passed to the callback with the organization first, then the property.
            OutlinedButton(
                onClick = { onSelectProperty(org.id, prop.id) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("$scopeLabel • ${prop.name}") }
        }
    }

    // With no properties the loop draws nothing, so this line is the only content under the
    // header.
    if (org.properties.isEmpty()) {
        Text("No ${org.displayLabels.site.lowercase()} access assigned.", color = LinkdColors.textSecondary)
    }
}
