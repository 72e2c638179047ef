package com.selsatia.dmr

import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.Talkgroup

/** Persists a talkgroup and returns the editor save result. */
fun talkgroupSaveFunction(viewModel: AppViewModel): suspend (Talkgroup) -> EditorSaveResult =
    viewModel::saveTalkgroup
