/*
 * Renders one event row of a lazy list as a full-width card, looking up the event's channel name
 * by id in the supplied channel list before handing both to the card content.
 */
package com.selsatia.dmr.feature.scan

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.ui.LinkdCard

private class RadioEventItem(
    private val items: List<RadioEvent>,
    private val channels: List<RadioChannel>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val event = items[index]
        // Null when the event has no channel id or no channel has that id; if several channels
        // share the id, the first one's name is used.
        val channelName = event.channelId?.let { id ->
            channels.firstOrNull { it.id == id }?.name
        }
        LinkdCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = 10.dp,
        ) {
            RadioEventCardContent(
                event = event,
                channelName = channelName,
            )
        }
    }
}
