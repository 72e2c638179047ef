/*
 * Draws one row of an ordered scan list: a one-based position, the channel name with a priority
 * label, and up and down buttons. Every row shares the channelIds, priorityOne and priorityTwo
 * state holders. The label comes from comparing the channel id with the two priority values, and
 * both buttons act on the shared list.
 */
package com.selsatia.dmr.feature.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.RadioChannel

@Composable
fun ScanListItemContent(
    index: Int,
    channelIds: MutableState<List<String>>,
    channel: RadioChannel,
    priorityOne: MutableState<String>,
    priorityTwo: MutableState<String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index is zero-based, so index 0 shows as 1.
        Text(
            text = (index + 1).toString(),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = channel.name)
            Text(
                text = when (channel.id) {
                    // If the channel id matches both priority values, the first branch wins and
                    // the row shows Priority 1.
                    priorityOne.value -> "Priority 1"
                    priorityTwo.value -> "Priority 2"
                    else -> "Normal priority"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(
            onClick = remember(channelIds, index) {
                moveUpAction(index, channelIds)
            },
            enabled = index > 0,
            content = { ScanListMoveUpIcon(channel) },
        )
        IconButton(
            onClick = remember(channelIds, index) {
                moveDownAction(index, channelIds)
            },
            enabled = index < channelIds.value.lastIndex,
            content = { ScanListMoveDownIcon(channel) },
        )
    }
}
