/*
 * Wraps a downstream boolean collector so each emission of true is dropped and never reaches it.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.flow.FlowCollector

// Forwards only false values downstream.
class RevokedFilterCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            downstream.emit(value)
        }
    }
}
