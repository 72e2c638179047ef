/*
 * Exposes the session's route refresh to other code in this package through a single-call wrapper.
 */
package com.selsatia.dmr.engine.mesh

internal suspend fun ProductionAndroidMeshLinkSession.refreshRouteOnce() = refreshRoute()
