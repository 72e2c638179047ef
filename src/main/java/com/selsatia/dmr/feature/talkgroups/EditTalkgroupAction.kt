package com.selsatia.dmr.feature.talkgroups

import com.selsatia.dmr.core.model.Talkgroup

/**
 * Edit action wrapper for a talkgroup list entry.
 *
 * @property onEdit Edit callback, invoked with the talkgroup id.
 * @property talkgroup Talkgroup whose id is passed to [onEdit].
 */
internal class EditTalkgroupAction(
    private val onEdit: (String) -> Unit,
    private val talkgroup: Talkgroup,
) : () -> Unit {
    override fun invoke() {
        // Passes only the id, read from the talkgroup captured at construction.
        onEdit(talkgroup.id)
    }
}
