/*
 * Renders the talkgroup directory entry at a lazy-list index as a card, passing the join and
 * refresh callbacks through unchanged and deriving one flag from the connection state.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.cellular.CellularTalkgroupDirectoryEntry

/** Lazy-list item content for a single talkgroup entry. */
private class CellularTalkgroupEntryItem(
    private val items: List<CellularTalkgroupDirectoryEntry>,
    private val state: CommunicationState,
    private val onJoinTalkgroup: (CellularTalkgroupDirectoryEntry) -> Unit,
    private val onRefreshTalkgroupMembership: (CellularTalkgroupDirectoryEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        with(scope) {
            // Throws if the index is outside items.
            val entry = items[index]
            // The second argument is true only when the connection is DISCONNECTED; any other
            // connection state passes false.
            CellularTalkgroupDirectoryEntryCard(
                entry,
                state.connection == CommunicationConnectionState.DISCONNECTED,
                onJoinTalkgroup,
                onRefreshTalkgroupMembership,
            )
        }
    }
}
