/*
 * Holds one transit hop's node, credential, remaining hop limit, path, previous digest and DER
 * signature.
 */
package com.selsatia.dmr.engine.mesh

import java.util.ArrayList
import java.util.Collections

class LiveMeshTransitHop(
    val nodeId: String,
    val credentialFingerprint: String,
    val remainingHopLimit: Int,
    path: List<String>,
    val previousDigestSha256: String,
    signatureDer: ByteArray,
) {
    /**
     * The path is copied into a read-only list, so later changes to the caller's list do not reach
     * it.
     */
    val path: List<String> = Collections.unmodifiableList(ArrayList(path))
    val signatureDer: ByteArray = signatureDer.copyOf()
}
