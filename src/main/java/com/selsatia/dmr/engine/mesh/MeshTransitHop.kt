package com.selsatia.dmr.engine.mesh

import java.util.Collections

/** One relay custody signature over the immutable origin envelope plus the prior hop chain. */
class MeshTransitHop(
    val hopIndex: Int,
    val remainingHopLimit: Int,
    path: List<String>,
    val nodeId: String,
    val credentialFingerprint: String,
    val previousChainDigestSha256: String,
    val signatureBase64Url: String
) {
    /**
     * Copied, so later edits to the caller's list cannot change the signed path.
     */
    val path: List<String> = Collections.unmodifiableList(ArrayList(path))
}
