/*
 * Keeps the model's analyzer sample list newest-first, putting each sample at the head and holding
 * at most 200 entries.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.AnalyzerSample
import kotlinx.coroutines.flow.FlowCollector

internal class AnalyzerSampleCollector(
    private val model: AppViewModel,
) : FlowCollector<AnalyzerSample> {
    override suspend fun emit(value: AnalyzerSample) {
        model.mutableAnalyzerSamples.value = listOf(value) + model.mutableAnalyzerSamples.value.take(199)
    }
}
