/*
 * Stops the engine's scan and returns its Result unchanged.
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.api.CommunicationEngine

private suspend fun stopScanResult(communicationEngine: CommunicationEngine): Result<Unit> =
    communicationEngine.stopScan()
