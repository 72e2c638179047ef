/*
 * Encrypts and decrypts frames on a point-to-point link between two nodes with AES-GCM. It uses
 * one key per direction, both derived from a 32-byte secret with the node order swapped. The nonce
 * is derived from a local send counter rather than drawn at random. Received frames are
 * authenticated first and then checked against a single replay window, and close zeroes both keys.
 */
package com.selsatia.dmr.engine.mesh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class MemoryOnlyMeshLinkCipher(
    keyBytes: ByteArray,
    private val localNodeId: String,
    private val remoteNodeId: String,
    private val maximumCiphertextBytes: Int = 65_536,
) : AutoCloseable {
    /**
     * Property initialisers run before the init block, so this derivation receives keyBytes before
     * its size is checked.
     */
    private val sendKey = directionalLinkKey(keyBytes, localNodeId, remoteNodeId)
    /**
     * The swapped order is the one the peer uses for its send key.
     */
    private val receiveKey = directionalLinkKey(keyBytes, remoteNodeId, localNodeId)
    private val nextSendSequence = AtomicLong(0)
    private val replay = MeshSequenceReplayWindow(2_048)
    private val closed = AtomicBoolean(false)

    init {
        require(keyBytes.size == 32)
        require(validNodeId(localNodeId) && validNodeId(remoteNodeId) && localNodeId != remoteNodeId)
        // The allowed range is 1 KiB to 1 MiB.
        require(maximumCiphertextBytes in 1_024..1_048_576)
    }

    fun encrypt(plaintext: ByteArray): Result<EncryptedMeshLinkFrame> = runCatching {
        checkOpen()
        // The limit applies to the plaintext, and decrypt adds the 16-byte tag to the same limit.
        require(plaintext.isNotEmpty() && plaintext.size <= maximumCiphertextBytes) { "MESH_LINK_PLAINTEXT_INVALID" }
        val sequence = nextSendSequence.getAndIncrement()
        // The sequence only goes negative after Long overflow, and from then on every encrypt
        // fails.
        require(sequence >= 0) { "MESH_LINK_SEQUENCE_EXHAUSTED" }
        // The nonce is unique per key only as long as sequences never repeat.
        val nonce = nonce(sequence)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sendKey, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(linkAad(localNodeId, remoteNodeId, sequence))
        val ciphertextAndTag = cipher.doFinal(plaintext)
        EncryptedMeshLinkFrame(sequence, nonce, ciphertextAndTag)
    }

    fun decrypt(frame: EncryptedMeshLinkFrame): Result<ByteArray> = runCatching {
        checkOpen()
        require(
            frame.sequence >= 0 &&
                frame.nonce.size == 12 &&
                frame.ciphertextAndTag.size in 17..(maximumCiphertextBytes + 16),
        ) { "MESH_LINK_FRAME_INVALID" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(receiveKey, "AES"),
            GCMParameterSpec(128, frame.nonce),
        )
        // The AAD order is remote then local, which mirrors the sender's local-then-remote order.
        cipher.updateAAD(linkAad(remoteNodeId, localNodeId, frame.sequence))
        val plaintext = cipher.doFinal(frame.ciphertextAndTag)
        // A replay is rejected only after authentication, and its plaintext is zeroed before the
        // exception is thrown.
        if (!replay.accept(frame.sequence)) {
            plaintext.fill(0)
            throw IllegalStateException("MESH_LINK_FRAME_REPLAYED")
        }
        plaintext
    }

    private fun checkOpen() {
        check(!closed.get()) { "MESH_LINK_CIPHER_CLOSED" }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            sendKey.fill(0)
            receiveKey.fill(0)
            replay.clear()
        }
    }
}
