package com.selsatia.dmr.feature.talkgroups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.ui.LinkdCard

/**
 * Binds a talkgroup list to an edit callback, so a lazy list can draw each row by calling this
 * object with a row index.
 */
internal class TalkgroupItemContent(
    private val items: List<Talkgroup>,
    private val onEdit: (Talkgroup) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val talkgroup = items[index]
        // The click lambda is remembered under onEdit and talkgroup, so recomposition reuses it
        // until either changes; a tap passes this row's talkgroup to onEdit.
        LinkdCard(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(onEdit, talkgroup) { { onEdit(talkgroup) } }
                    )
        ) {
            TalkgroupCardContent(talkgroup)
        }
    }
}
