/*
 * Supplies the current cellular control session, or a failure, asynchronously.
 */
package com.selsatia.dmr.cellular

interface CellularControlSessionProviderV1 {
    suspend fun current(): Result<CellularControlSessionV1>
}
