/*
 * Maps core device roles onto mesh node roles one to one, and derives a stable mesh node id from a
 * device's canonical signed certificate by hashing it with SHA-256.
 */
package com.selsatia.dmr.di

import com.selsatia.dmr.core.identity.DeviceRole
import com.selsatia.dmr.engine.mesh.MeshNodeRole
import java.security.MessageDigest

private const val MESH_SIGNED_CERTIFICATE_DIGEST_HEX_LENGTH: Int = 32

internal fun DeviceRole.toMeshRole(): MeshNodeRole = when (this) {
    DeviceRole.USER -> MeshNodeRole.USER
    DeviceRole.FIELD_RELAY -> MeshNodeRole.FIELD_RELAY
    DeviceRole.GATEWAY -> MeshNodeRole.GATEWAY
}

/**
 * Each byte becomes two lowercase hex digits, so the 32-byte digest yields a 64-character string.
 */
internal fun sha256Mesh(value: ByteArray): String = MessageDigest.getInstance("SHA-256")
    .digest(value)
    .joinToString("") { byte -> "%02x".format(byte) }

fun meshNodeIdForSignedCertificate(canonicalSignedCertificate: ByteArray): String = run {
    // The result is the fixed prefix plus 32 hex characters, 39 characters in all.
    require(canonicalSignedCertificate.isNotEmpty()) { "MESH_SIGNED_CERTIFICATE_EMPTY" }
    // Node id is the first 32 hex characters of the certificate's SHA-256 digest.
    "device-" + sha256Mesh(canonicalSignedCertificate)
        .take(MESH_SIGNED_CERTIFICATE_DIGEST_HEX_LENGTH)
}
