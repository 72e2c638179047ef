/*
 * Passes each emitted Int to the model's handleCj1TopKnobFirmwareTimer, one call per value.
 */
package com.selsatia.dmr

import kotlinx.coroutines.flow.FlowCollector

internal class TopKnobFirmwareCollector(
    private val model: AppViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model.handleCj1TopKnobFirmwareTimer(value)
    }
}
