/*
 * Emits one default-constructed AiFeatureSettings to the collector; its signature fits a flow
 * catch handler.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.AiFeatureSettings

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun emitDefaultAiSettings(collector: FlowCollector<AiFeatureSettings>, cause: Throwable) {
    collector.emit(AiFeatureSettings())
}
