/*
 * Encrypts and decrypts group payloads with AES-GCM under one key scope, binding the scope fields,
 * call id, source node, source radio and sequence into the AAD. Each encrypt draws a fresh random
 * 12-byte nonce and the next value of a shared send counter. Decrypt authenticates first, then
 * records the sequence in a per-source replay window that is created lazily and capped in number.
 * Both calls fail once the cipher is closed or nowMs reaches the scope expiry, and errors come
 * back as Result failures rather than being thrown.
 */
package com.selsatia.dmr.engine.mesh

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypt accepts ciphertext up to this cap plus the 16-byte GCM tag, so the upper bound there is
 * 8208 bytes.
 */
private const val MAX_GROUP_PLAINTEXT_BYTES = 8 * 1024

/** AAD: domain, expanded scope, call id, source node, source radio, sequence. */
private fun groupAad(
    scope: MeshGroupKeyScope,
    callId: String,
    sourceNodeId: String,
    sourceRadioId: Int,
    sequence: Long,
): ByteArray =
    listOf(
        "LINKD-MESH-E2E-PAYLOAD-V1",
        scope.networkId,
        scope.channelId,
        scope.callType.name,
        scope.destinationTalkgroupId?.toString().orEmpty(),
        scope.destinationRadioId?.toString().orEmpty(),
        scope.keyId,
        callId,
        sourceNodeId,
        sourceRadioId.toString(),
        sequence.toString(),
    ).joinToString(separator = "\u0000").toByteArray(Charsets.UTF_8)

class MemoryOnlyMeshGroupCipher(
    material: MeshGroupKeyMaterial,
    private val secureRandom: SecureRandom = SecureRandom(),
    private val maximumReplaySources: Int = 512,
) : AutoCloseable {
    val scope: MeshGroupKeyScope = material.scope
    // This is the only key used for cipher operations, and close zeroes it.
    private val key: ByteArray = material.copyKey()
    // getAndIncrement makes the first payload's sequence 0.
    private val sendSequence = AtomicLong(0)
    // Keys take the form "node|call|keyId", so each source node has a separate window for each
    // call.
    private val replayBySource = ConcurrentHashMap<String, MeshSequenceReplayWindow>()
    // Serialises window creation, so two concurrent decrypts for a new source cannot both pass the
    // capacity check or install two windows.
    private val replayMapLock = Any()
    private val closed = AtomicBoolean(false)

    init {
        require(maximumReplaySources in 32..8_192)
    }

    fun encrypt(
        callId: String,
        sourceNodeId: String,
        sourceRadioId: Int,
        plaintext: ByteArray,
        nowMs: Long,
    ): Result<EncryptedMeshGroupPayload> = runCatching {
        checkAvailable(nowMs)
        require(validOpaqueId(callId) && validNodeId(sourceNodeId) && validRadioAddress(sourceRadioId))
        require(plaintext.isNotEmpty() && plaintext.size <= MAX_GROUP_PLAINTEXT_BYTES)
        // The counter advances even if a later step fails, so that sequence number is never
        // reused.
        val sequence = sendSequence.getAndIncrement()
        // Sequences must fit in 32 bits. After 0xFFFFFFFF, every encrypt fails until a new cipher
        // is built.
        require(sequence in 0L..0xFFFF_FFFFL) { "MESH_GROUP_SEQUENCE_EXHAUSTED" }
        // A random nonce is used instead of one derived from the sequence, because many senders
        // may share this key.
        val nonce = ByteArray(12).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce),
        )
        // The receiver must supply the same call id, source node and radio, or the tag check
        // fails.
        cipher.updateAAD(groupAad(scope, callId, sourceNodeId, sourceRadioId, sequence))
        val ciphertextAndTag = cipher.doFinal(plaintext)
        try {
            EncryptedMeshGroupPayload(scope.keyId, sequence, nonce, ciphertextAndTag)
        } finally {
            nonce.fill(0)
            ciphertextAndTag.fill(0)
        }
    }

    fun decrypt(
        callId: String,
        sourceNodeId: String,
        sourceRadioId: Int,
        payload: EncryptedMeshGroupPayload,
        nowMs: Long,
    ): Result<ByteArray> = runCatching {
        checkAvailable(nowMs)
        // This is the same 32-bit range that encrypt enforces.
        require(payload.keyId == scope.keyId && payload.sequence in 0L..0xFFFF_FFFFL)
        require(payload.nonce.size == 12)
        // The minimum of 17 is one plaintext byte plus the 16-byte tag.
        require(payload.ciphertextAndTag.size in 17..MAX_GROUP_PLAINTEXT_BYTES + 16)
        val plaintext =
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key, "AES"),
                    GCMParameterSpec(128, payload.nonce),
                )
                updateAAD(groupAad(scope, callId, sourceNodeId, sourceRadioId, payload.sequence))
                // A tag mismatch throws here, before any replay state is created or touched.
                doFinal(payload.ciphertextAndTag)
            }
        try {
            // The source is authenticated before its bounded bitmap can store
            // replay state.
            val sourceKey = "$sourceNodeId|$callId|${scope.keyId}"
            // A lock-free lookup serves known sources, and the locked block re-checks the map
            // before inserting.
            val replay =
                replayBySource[sourceKey]
                    ?: synchronized(replayMapLock) {
                        replayBySource[sourceKey]
                            ?: check(replayBySource.size < maximumReplaySources) {
                                "MESH_GROUP_REPLAY_CAPACITY_EXHAUSTED"
                            }.let {
                                MeshSequenceReplayWindow(4_096).also {
                                    replayBySource[sourceKey] = it
                                }
                            }
                    }
            // A sequence that the window does not accept fails the call, even though it
            // authenticated.
            check(replay.accept(payload.sequence)) { "MESH_GROUP_PAYLOAD_REPLAYED" }
            plaintext
        } catch (error: Throwable) {
            // Any failure after decryption zeroes the plaintext before rethrowing, so no plaintext
            // escapes.
            plaintext.fill(0)
            throw error
        }
    }

    private fun checkAvailable(nowMs: Long) {
        check(!closed.get()) { "MESH_GROUP_CIPHER_CLOSED" }
        // The time must be non-negative and strictly below expiry. For example, with expiresAtMs
        // 1000, nowMs 999 passes and nowMs 1000 fails.
        check(nowMs in 0 until scope.expiresAtMs) { "MESH_GROUP_KEY_EXPIRED" }
    }

    override fun close() {
        // compareAndSet makes close idempotent, so the zeroing runs once even when close is called
        // concurrently.
        if (closed.compareAndSet(false, true)) {
            key.fill(0)
            replayBySource.values.forEach(MeshSequenceReplayWindow::clear)
            replayBySource.clear()
        }
    }
}
