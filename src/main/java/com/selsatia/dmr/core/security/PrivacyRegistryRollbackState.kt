/*
 * Holds a registry's identity, signing key ID, sequence number and payload SHA-256.
 */
package com.selsatia.dmr.core.security

data class PrivacyRegistryRollbackState(
    val registryId: String,
    val keyId: String,
    val sequence: Long,
    val payloadSha256: String
)
