/*
 * Sits in front of a decision collector: each snapshot it receives goes through policy.decide, and
 * only the resulting decision reaches the wrapped collector, one per snapshot.
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformDecision
import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformPolicy
import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformSnapshot

import kotlinx.coroutines.flow.FlowCollector

class MeshDecisionCollector(
    private val collector: FlowCollector<AndroidMeshPlatformDecision>,
    private val policy: AndroidMeshPlatformPolicy,
) : FlowCollector<AndroidMeshPlatformSnapshot> {
    override suspend fun emit(value: AndroidMeshPlatformSnapshot) {
        collector.emit(policy.decide(value))
    }
}
