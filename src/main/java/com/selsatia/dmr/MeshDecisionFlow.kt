/*
 * Presents a snapshot flow as a flow of decisions; every collect call collects the source again
 * through a new MeshDecisionCollector.
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformDecision
import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformPolicy
import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MeshDecisionFlow(
    private val flow: Flow<AndroidMeshPlatformSnapshot>,
    private val policy: AndroidMeshPlatformPolicy,
) : Flow<AndroidMeshPlatformDecision> {
    override suspend fun collect(collector: FlowCollector<AndroidMeshPlatformDecision>) {
        // Runs in the caller's coroutine, so exceptions from policy.decide or downstream propagate
        // out of collect.
        flow.collect(MeshDecisionCollector(collector, policy))
    }
}
