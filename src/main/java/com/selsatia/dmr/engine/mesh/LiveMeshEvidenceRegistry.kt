package com.selsatia.dmr.engine.mesh

import java.security.MessageDigest
import java.util.Locale

/**
 * Fields are joined in fixed order with "|", and instants are reduced to epoch milliseconds.
 * Reordering or adding fields changes every id derived from these strings.
 */
private fun canonicalRoute(value: MeshRouteAdvertisement): String = listOf(
    value.routeId,
    value.channelId,
    value.hopCount,
    value.backupPathCount,
    value.routeEpoch,
    value.expiresAt.toEpochMilli(),
    value.packetLossPercent,
    value.latencyMs,
    value.jitterMs,
    value.qualityPercent,
).joinToString("|")

private fun canonicalInbound(value: MeshInboundCall): String = listOf(
    value.callId,
    value.channelId,
    value.sourceNodeId,
    value.sourceRadioId,
    value.callType,
    value.destinationTalkgroupId,
    value.destinationRadioId,
    value.controllerNodeId,
    value.electionTerm,
    value.floorLeaseExpiresAt.toEpochMilli(),
    value.encryptedLiveVoice,
).joinToString("|")

private fun canonicalEmergency(value: MeshInboundEmergency): String = listOf(
    value.event.id,
    value.event.timestamp.toEpochMilli(),
    value.event.talkgroupId,
    value.event.kind,
    value.callId,
    value.channelId,
    value.sourceNodeId,
    value.sourceRadioId,
    value.callType,
    value.destinationTalkgroupId,
    value.destinationRadioId,
    value.hopCount,
    value.expiresAt.toEpochMilli(),
).joinToString("|")

private fun canonicalGrant(value: MeshFloorGrantEnvelope): String = listOf(
    value.callId,
    value.channelId,
    value.sourceNodeId,
    value.sourceRadioId,
    value.callType,
    value.destinationTalkgroupId,
    value.destinationRadioId,
    value.controllerNodeId,
    value.controllerCredentialFingerprint,
    value.electionTerm,
    value.leaseExpiresAt.toEpochMilli(),
).joinToString("|")

/**
 * The same kind and canonical string always yield the same id: "mesh-", the lowercased kind name,
 * "-", then 32 hex characters (128 bits of SHA-256 over the UTF-8 bytes).
 */
private fun envelopeId(
    kind: MeshSecurityEvidenceKind,
    canonical: String,
): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(
        canonical.toByteArray(Charsets.UTF_8),
    )
    // First 16 digest bytes as lowercase hex.
    val suffix = bytes.take(16).joinToString("") { byte ->
        "%02x".format(Locale.ROOT, byte)
    }
    // Locale.ROOT keeps the casing independent of the device locale, so ids match across devices.
    return "mesh-${kind.name.lowercase(Locale.ROOT)}-$suffix"
}
