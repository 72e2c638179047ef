/*
 * Presents a flow of optional PTT key mappings as a flow of nullable key codes.
 */
package com.selsatia.dmr

import com.selsatia.dmr.ptt.PhysicalPttKeyMapping
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelPhysicalPttKeyCodeFlow(
    private val flow: Flow<PhysicalPttKeyMapping?>,
) : Flow<Int?> {
    override suspend fun collect(transform: FlowCollector<Int?>) {
        // Each collection subscribes upstream afresh, wrapping the caller's collector in the
        // key-code collector.
        flow.collect(AppViewModelPhysicalPttKeyCodeCollector(transform))
    }
}
