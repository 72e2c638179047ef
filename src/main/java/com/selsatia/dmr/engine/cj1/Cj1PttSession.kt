package com.selsatia.dmr.engine.cj1

import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource

/**
 * Minimal PTT surface: request and release push-to-talk for a given input source.
 */
interface Cj1PttSession {
    /**
     * The outcome is wrapped in Result, so callers check for failure before using the grant.
     */
    suspend fun request(source: PttInputSource): Result<PttGrant>
    suspend fun release(source: PttInputSource): Result<Unit>
}
