/*
 * Converts between the identity and mesh domain models and their Room entities:
 * signed-configuration replay claims, which are only converted to entities, and direct peer
 * messages and pending configuration receipts, which are converted both ways. Enum fields are
 * stored by constant name and restored with valueOf, so renaming a constant makes older rows fail
 * to load with IllegalArgumentException.
 */
package com.selsatia.dmr.core.database

import com.selsatia.dmr.core.identity.PendingSignedConfigurationOutcome
import com.selsatia.dmr.core.identity.PendingSignedConfigurationReceipt
import com.selsatia.dmr.core.identity.SignedConfigurationReplayClaim
import com.selsatia.dmr.engine.mesh.DirectPeerMessage
import com.selsatia.dmr.engine.mesh.DirectPeerMessageKind
import com.selsatia.dmr.engine.mesh.DirectPeerPriority

internal fun SignedConfigurationReplayClaim.toEntity(): SignedConfigurationNonceEntity = SignedConfigurationNonceEntity(
    nonce = nonce,
    envelopeId = envelopeId,
    signedMessageSha256 = signedMessageSha256,
    expiresAtMs = expiresAtMs,
)

/**
 * The payload is copied so the stored entity and the caller's message never share one mutable byte
 * array.
 */
internal fun DirectPeerMessage.toEntity(): DirectPeerOutgoingEntity = DirectPeerOutgoingEntity(
    messageId = messageId,
    sourcePeerId = sourcePeerId,
    destinationPeerId = destinationPeerId,
    kind = kind.name,
    priority = priority.name,
    createdAtMs = createdAtMs,
    expiresAtMs = expiresAtMs,
    payload = payload.copyOf(),
)

/**
 * Reading a row whose kind or priority string matches no current constant throws instead of
 * returning a partial message.
 */
internal fun DirectPeerOutgoingEntity.toModel(): DirectPeerMessage = DirectPeerMessage(
    messageId = messageId,
    sourcePeerId = sourcePeerId,
    destinationPeerId = destinationPeerId,
    kind = DirectPeerMessageKind.valueOf(kind),
    priority = DirectPeerPriority.valueOf(priority),
    createdAtMs = createdAtMs,
    expiresAtMs = expiresAtMs,
    payload = payload.copyOf(),
)

internal fun PendingSignedConfigurationReceipt.toEntity(): PendingSignedConfigurationReceiptEntity = PendingSignedConfigurationReceiptEntity(
    envelopeId = envelopeId,
    organizationId = organizationId,
    deviceId = deviceId,
    outcome = outcome.name,
    appliedConfigVersion = appliedConfigVersion,
    createdAtMs = createdAtMs,
)

/**
 * The outcome name is parsed strictly, as in the message mapping, so an unknown stored value
 * throws.
 */
internal fun PendingSignedConfigurationReceiptEntity.toModel(): PendingSignedConfigurationReceipt = PendingSignedConfigurationReceipt(
    envelopeId = envelopeId,
    organizationId = organizationId,
    deviceId = deviceId,
    outcome = PendingSignedConfigurationOutcome.valueOf(outcome),
    appliedConfigVersion = appliedConfigVersion,
    createdAtMs = createdAtMs,
)
