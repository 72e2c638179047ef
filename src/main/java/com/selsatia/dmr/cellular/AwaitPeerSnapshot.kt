/*
 * Suspends until the pending peer request's response completes, then returns that peer snapshot or
 * rethrows its failure.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularMediaFrameV1

private suspend fun awaitPeerSnapshot(
    pending: ProductionCellularMediaConnectionV1.PendingPeerRequest,
): CellularMediaFrameV1.PeerSnapshot = pending.response.await()
