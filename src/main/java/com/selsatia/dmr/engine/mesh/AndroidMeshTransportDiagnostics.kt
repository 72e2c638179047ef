/*
 * Immutable snapshot of mesh transport status; the defaults describe a transport that has not
 * started, with no link chosen, no peers, no route and no traffic.
 */
package com.selsatia.dmr.engine.mesh

data class AndroidMeshTransportDiagnostics(
  val selectedLinkKind: AndroidMeshLinkKind? = null,
  val authenticatedPeerCount: Int = 0,
  val acceptedPeerCount: Int = 0,
  val activeRouteHopCount: Int? = null,
  val activeBackupPathCount: Int = 0,
  val transmitting: Boolean = false,
  val receiving: Boolean = false,
  val lastCode: String = "MESH_ANDROID_NOT_STARTED",
)
