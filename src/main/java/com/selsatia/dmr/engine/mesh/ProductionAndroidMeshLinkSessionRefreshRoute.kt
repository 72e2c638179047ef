package com.selsatia.dmr.engine.mesh

/**
 * Runs a single route refresh, with no retry or repeat of its own.
 */
private suspend fun ProductionAndroidMeshLinkSession.refreshRouteOnce() = refreshRoute()
