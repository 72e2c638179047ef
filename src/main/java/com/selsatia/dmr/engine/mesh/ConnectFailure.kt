/*
 * Records whether a failed attempt was still current, along with the resources it held.
 */
package com.selsatia.dmr.engine.mesh

internal data class ConnectFailure(val wasCurrent: Boolean, val resources: ConnectResources)
