/*
 * Waits out an inbound call's floor lease, then has the session finish that call.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

internal class FloorLeaseExpiryWatch(
    private val inbound: MeshInboundCall,
    private val session: ProductionAndroidMeshLinkSession,
) {
    suspend operator fun invoke() {
        // Past expiries clamp to zero: expiry 1000 and now 1500 give 0, so finishing is immediate.
        val delayMs = (inbound.floorLeaseExpiresAt.toEpochMilli() - session.nowMs()).coerceAtLeast(0)
        delay(delayMs)
        session.finishInboundCall(inbound, "local-floor-lease-expired-${inbound.callId}")
    }
}
