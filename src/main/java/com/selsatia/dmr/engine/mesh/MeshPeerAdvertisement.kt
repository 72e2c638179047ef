/*
 * Data class pairing a peer ID with its radio ID, credential fingerprint, expiry and
 * authentication envelope ID.
 */
package com.selsatia.dmr.engine.mesh

import java.time.Instant

public data class MeshPeerAdvertisement(
    val peerId: String,
    val sourceRadioId: Int,
    val credentialFingerprint: String,
    val expiresAt: Instant,
    val authenticationEnvelopeId: String,
)
