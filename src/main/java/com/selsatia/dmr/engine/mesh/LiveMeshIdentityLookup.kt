/*
 * Resolves a credential fingerprint to its verified identity, returning null when none matches.
 */
package com.selsatia.dmr.engine.mesh

fun interface LiveMeshIdentityLookup {
    fun find(credentialFingerprint: String): LiveMeshVerifiedIdentity?
}
