/*
 * Suspends until the acknowledgement deferred completes, rethrowing any failure it carries.
 */
package com.selsatia.dmr.cellular

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitConnectAck(ack: CompletableDeferred<Unit>): Unit = ack.await()
