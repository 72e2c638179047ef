/*
 * Names the kind of mesh message a security verification covers.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshSecurityEvidenceKind {
  PEER,
  ROUTE,
  GATEWAY,
  INBOUND_CALL,
  RECEIVE_END,
  FLOOR_GRANT,
  EMERGENCY,
}
