/*
 * Holds one signed gateway hop record, with its own fixed copy of the gateway path.
 */
package com.selsatia.dmr.engine.mesh

import java.util.ArrayList
import java.util.Collections

class MeshGatewayHop(
    val hopIndex: Int,
    val remainingGatewayHopLimit: Int,
    gatewayPath: List<String>,
    val gatewayNodeId: String,
    val credentialFingerprint: String,
    val previousChainDigestSha256: String,
    val signatureBase64Url: String
) {
    /**
     * The caller's list is copied before wrapping, so later changes to that list never reach this
     * hop.
     */
    val gatewayPath: List<String> =
        Collections.unmodifiableList(ArrayList(gatewayPath))
}
