/*
 * Releases PTT on the engine for the one input source the caller passes, and returns the engine's
 * Result as it is.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttInputSource

internal class ReleasePttRef(private val engine: CommunicationEngine) {
    suspend operator fun invoke(source: PttInputSource): Result<Unit> = engine.releasePtt(source)
}
