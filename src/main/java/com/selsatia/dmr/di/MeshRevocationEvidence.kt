/*
 * Holds revocation evidence, and construction rejects a blank id or a non-positive expiry.
 */
package com.selsatia.dmr.di

data class MeshRevocationEvidence(
    val evidenceId: String,
    val validUntilMs: Long,
) {
    init {
        require(evidenceId.isNotBlank())
        require(validUntilMs > 0L)
    }
}
