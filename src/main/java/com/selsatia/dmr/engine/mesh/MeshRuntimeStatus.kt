/*
 * Immutable mesh runtime snapshot; unless set, the floor is BLOCKED, route and gateway are null
 * and the neighbor count is zero.
 */
package com.selsatia.dmr.engine.mesh

data class MeshRuntimeStatus(
  val mode: OfflineMeshMode,
  val nodeRole: MeshNodeRole,
  val readiness: MeshReadinessMatrix,
  val floor: MeshFloorState = MeshFloorState.BLOCKED,
  val route: MeshRouteStatus? = null,
  val gateway: MeshGatewayStatus? = null,
  val authenticatedNeighborCount: Int = 0,
  val lastDiagnosticCode: String? = null,
)
