/*
 * A closable two-way frame channel: byte arrays arrive through incoming, and send reports failure
 * through Result.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.flow.Flow

interface RealMeshDuplexChannel : AutoCloseable {
    val incoming: Flow<ByteArray>

    suspend fun send(frame: ByteArray): Result<Unit>

    override fun close()
}
