/*
 * Passes a PTT release for the given input source straight to the engine, and returns the engine's
 * Result unchanged.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttInputSource

internal suspend fun CommunicationEngine.releasePttResult(
    source: PttInputSource
): Result<Unit> = releasePtt(source)
