/*
 * Reduces each optional physical PTT key mapping to its key code and passes it on.
 */
package com.selsatia.dmr

import com.selsatia.dmr.ptt.PhysicalPttKeyMapping
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelPhysicalPttKeyCodeCollector(
    private val downstream: FlowCollector<Int?>,
) : FlowCollector<PhysicalPttKeyMapping?> {
    override suspend fun emit(value: PhysicalPttKeyMapping?) {
        // A null mapping emits null rather than being skipped, so downstream also sees the mapping
        // cleared.
        downstream.emit(value?.keyCode)
    }
}
