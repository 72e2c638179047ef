/*
 * Wraps a Boolean collector so that true values are dropped and only false values reach it.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.flow.FlowCollector

internal class FilteredBooleanCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only false values are passed downstream.
        if (!value) {
            collector.emit(value)
        }
    }
}
