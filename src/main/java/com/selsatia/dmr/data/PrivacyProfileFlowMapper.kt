package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.PrivacyProfileEntity
import com.selsatia.dmr.core.model.PrivacyProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a [Flow] of [PrivacyProfileEntity] lists to a [Flow] of [PrivacyProfile] domain model lists.
 */
class PrivacyProfileFlowMapper(
    private val source: Flow<List<PrivacyProfileEntity>>
) : Flow<List<PrivacyProfile>> {
    /**
     * Every collector gets its own wrapper and its own source collection, so the mapping repeats
     * per collector.
     */
    override suspend fun collect(collector: FlowCollector<List<PrivacyProfile>>) {
        source.collect(PrivacyProfileFlowMapperCollector(collector))
    }
}
