package com.selsatia.dmr.feature.talkgroups

import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.Talkgroup

/**
 * Save action wrapper for a talkgroup editor entry.
 *
 * @property onSave Suspending save callback that returns the editor save result.
 * @property talkgroup Talkgroup passed to [onSave] when the action is invoked.
 */
internal class SaveTalkgroupAction(
    private val onSave: suspend (Talkgroup) -> EditorSaveResult,
    private val talkgroup: Talkgroup,
) : suspend () -> EditorSaveResult {
    /**
     * Each call runs onSave again with the talkgroup fixed at construction; no result is kept
     * between calls.
     */
    override suspend fun invoke(): EditorSaveResult = onSave(talkgroup)
}
