package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.TalkgroupEntity
import com.selsatia.dmr.core.model.Talkgroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a [Flow] of [TalkgroupEntity] lists to a [Flow] of [Talkgroup] domain model lists.
 */
class TalkgroupFlowMapper(
    private val source: Flow<List<TalkgroupEntity>>
) : Flow<List<Talkgroup>> {
    /**
     * Each call starts a fresh collection of source, so the mapping runs once per collector and
     * nothing is shared.
     */
    override suspend fun collect(collector: FlowCollector<List<Talkgroup>>) {
        source.collect(TalkgroupFlowMapperCollector(collector))
    }
}
