/*
 * Starts a scan of one scan list id on whichever CommunicationEngine execute receives.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine

internal class StartScanAction(
    private val scanListId: String,
) {
    suspend fun execute(engine: CommunicationEngine): Result<Unit> = engine.startScan(scanListId)
}
