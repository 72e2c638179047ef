/*
 * Forwards a scan stop to the given engine and returns its result unchanged.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine

internal suspend fun stopHybridScan(engine: CommunicationEngine): Result<Unit> =
    engine.stopScan()
