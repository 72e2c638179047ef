/*
 * Forwards each collected string into a mutable shared flow, suspending whenever that flow's emit
 * does.
 */
package com.selsatia.dmr

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

internal class StringFlowForwarder(
    private val flow: MutableSharedFlow<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        flow.emit(value)
    }
}
