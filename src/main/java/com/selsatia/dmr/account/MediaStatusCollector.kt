/*
 * Forwards every media status emission to the engine's projection, keeping the projected status in
 * step with media.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.flow.FlowCollector

internal class MediaStatusCollector(private val engine: AccountCellularPttEngineV1) :
    FlowCollector<AccountCellularMediaStatus> {

    override suspend fun emit(status: AccountCellularMediaStatus) {
        engine.projectMediaStatus(status)
    }
}
