/*
 * Tracks one connection attempt by token, epoch and job, together with the identity, session,
 * signal job and attach gate it acquires. claimResources moves these four into a ConnectResources
 * and nulls the fields, so a second claim returns only nulls.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

internal class ConnectAttempt(val token: Long, val epoch: Long, val job: Job) {
    var identity: MeshDeviceIdentity? = null
    var session: AndroidMeshLinkSession? = null
    var signalAttachGate: CompletableDeferred<Unit>? = null
    var signalJob: Job? = null

    // Hands the held resources to the caller and clears them from this attempt.
    fun claimResources(): ConnectResources {
        val resources = ConnectResources(session, identity, signalJob, signalAttachGate)
        session = null
        identity = null
        signalJob = null
        signalAttachGate = null
        return resources
    }
}
