/*
 * Bundles the engines and input sources a disconnect works on, with an optional operation id, or
 * an error code when the snapshot reports failure.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttInputSource

internal data class DisconnectSnapshot(
    val engines: List<CommunicationEngine>,
    val ownerSources: Set<PttInputSource>,
    val operationId: Long? = null,
    val errorCode: String? = null,
) {
    companion object {
        /**
         * Builds a snapshot with no engines or sources; operationId stays null, so only errorCode
         * is set.
         */
        fun failure(code: String) = DisconnectSnapshot(
            engines = emptyList(),
            ownerSources = emptySet(),
            errorCode = code,
        )
    }
}
