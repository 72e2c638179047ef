package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.PrivacyProfileEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.PrivacyProfile
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of [PrivacyProfileEntity] to a list of [PrivacyProfile] domain models
 * and passes it on to the downstream collector.
 */
class PrivacyProfileFlowMapperCollector(
    private val collector: FlowCollector<List<PrivacyProfile>>
) : FlowCollector<List<PrivacyProfileEntity>> {
    /**
     * A throw from toModel on any element stops collection before any part of this list is
     * emitted.
     */
    override suspend fun emit(value: List<PrivacyProfileEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
