/*
 * Renders one talkgroup as a bordered card that shows its name, its optional description, its
 * member count and its role. An OPEN button reports the talkgroup's id to onOpenTalkgroup. The
 * button is disabled whenever the shared AccountClientState reports busy.
 */
package com.selsatia.dmr.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selsatia.dmr.core.ui.LinkdColors

@Composable
internal fun TalkgroupItem(
    talkgroup: LinkdCloudTalkgroup,
    state: AccountClientState,
    onOpenTalkgroup: (String) -> Unit,
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = LinkdColors.surface),
        border = BorderStroke(1.dp, LinkdColors.border),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(talkgroup.name, style = MaterialTheme.typography.titleMedium)
            // No description line is drawn when description is null.
            talkgroup.description?.let { Text(it, color = LinkdColors.textSecondary) }
            // With memberCount 12, this reads "12 members • " followed by the role's wire value in
            // upper case.
            Text(
                "${talkgroup.memberCount} members • ${talkgroup.role.wireValue.uppercase()}",
                color = LinkdColors.textSecondary,
            )
            Button(
                onClick = { onOpenTalkgroup(talkgroup.id) },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("OPEN")
            }
        }
    }
}
