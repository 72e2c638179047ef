/*
 * Exposes the session's identity announcement to other code in this package through a single-call
 * wrapper.
 */
package com.selsatia.dmr.engine.mesh

internal suspend fun ProductionAndroidMeshLinkSession.announceIdentityOnce() = announceIdentity()
