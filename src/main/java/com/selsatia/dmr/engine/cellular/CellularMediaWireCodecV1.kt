/*
 * Serializes and parses version-1 cellular media authentication tickets and media frames, and
 * builds the byte string that a key envelope signature covers. Encoders write fields in a fixed
 * order through WireWriter. Decoders read the same order through WireReader, re-encode what they
 * built and reject any input that is not byte-identical, so each value has exactly one accepted
 * encoding. Frames put a 12-byte big-endian header before the payload. Scratch arrays are
 * zero-filled after use, and a partially decoded object is closed when decoding throws.
 */
package com.selsatia.dmr.engine.cellular

import java.lang.Math.toIntExact
import java.nio.ByteBuffer
import java.nio.ByteOrder

object CellularMediaWireCodecV1 {
    /**
     * validateTicket runs before any bytes are written, so an invalid ticket yields no output. The
     * field order here must match decodeTicket exactly, because decodeTicket re-encodes its result
     * and compares bytes.
     */
    fun encodeTicket(ticket: CellularMediaAuthenticationTicketV1): ByteArray {
        validateTicket(ticket)
        // The 2048 here matches the limit decodeTicket passes to its WireReader.
        return WireWriter(2048).use { writer ->
            writer.raw(TICKET_DOMAIN)
            writer.u8(1)
            writer.text(ticket.sessionId, 16, 128)
            writer.text(ticket.certificateId, 16, 128)
            writer.text(ticket.networkId, 8, 128)
            writer.u32(ticket.radioId)
            writer.text(ticket.relayId, 3, 128)
            writer.u64(ticket.issuedAtMs)
            writer.u64(ticket.expiresAtMs)
            writer.base64UrlToken(ticket.nonce, 32, 64)
            writer.bytes16(ticket.e2eAgreementSpkiDer, 32, 512)
            writer.finish()
        }
    }

    fun decodeTicket(bytes: ByteArray): CellularMediaAuthenticationTicketV1 {
        val reader = WireReader(bytes, 2048)
        var decoded: CellularMediaAuthenticationTicketV1? = null
        return try {
            reader.expect(TICKET_DOMAIN)
            // The version byte must be 1, the only value encodeTicket writes after the domain
            // prefix.
            require(reader.u8() == 1) { "CELLULAR_MEDIA_TICKET_VERSION_INVALID" }
            // Kotlin evaluates constructor arguments left to right, so the reads follow the
            // encodeTicket layout. toIntExact throws ArithmeticException for a u32 above
            // Int.MAX_VALUE, for example 0x80000000, so only radio ids 0..2147483647 decode.
            val ticket = CellularMediaAuthenticationTicketV1(
                sessionId = reader.text(16, 128),
                certificateId = reader.text(16, 128),
                networkId = reader.text(8, 128),
                radioId = toIntExact(reader.u32()),
                relayId = reader.text(3, 128),
                issuedAtMs = reader.u64(),
                expiresAtMs = reader.u64(),
                nonce = reader.base64UrlToken(32, 64),
                e2eAgreementSpkiDer = reader.bytes16(32, 512),
            )
            // The ticket is recorded before finish and validation so that the catch block can
            // close it if either of them throws.
            decoded = ticket
            reader.finish()
            validateTicket(ticket)
            // Reject any encoding that does not round-trip byte for byte.
            val canonical = encodeTicket(ticket)
            // contentEquals also compares lengths, so trailing bytes after the last field make
            // this check fail as well.
            try {
                require(canonical.contentEquals(bytes)) { "CELLULAR_MEDIA_TICKET_NONCANONICAL" }
            } finally {
                // The re-encoded copy is wiped whether or not it matched.
                canonical.fill(0)
            }
            ticket
        } catch (exception: Throwable) {
            // Any failure closes the partly built ticket and rethrows the original exception
            // unchanged.
            decoded?.close()
            throw exception
        }
    }

    /**
     * 12276 is the payload limit: 12288, the largest frame decodeFrame accepts, minus the 12
     * header bytes.
     */
    fun encodeFrame(frame: CellularMediaFrameV1): ByteArray =
        WireWriter(12276).use { writer ->
            when (frame) {
                is CellularMediaFrameV1.ServerHello -> {
                    writer.text(frame.connectionId, 16, 128)
                    writer.u64(frame.routeEpoch)
                    writer.u64(frame.connectionExpiresAtMs)
                    writer.u32(frame.heartbeatIntervalMs)
                    writer.text(frame.relayId, 3, 128)
                }

                is CellularMediaFrameV1.Subscribe -> {
                    writer.u64(frame.routeEpoch)
                    // The talkgroup list is validated before its count is written, using the same
                    // check that decodeFrame applies.
                    validateTalkgroups(frame.talkgroupIds)
                    writer.u16(frame.talkgroupIds.size)
                    frame.talkgroupIds.forEach { writer.u32(it) }
                    writer.bool(frame.privateCalls)
                }

                is CellularMediaFrameV1.Heartbeat -> {
                    writer.u64(frame.routeEpoch)
                    writer.u64(frame.sentAtMs)
                    writer.base64UrlToken(frame.nonce, 16, 64)
                }

                is CellularMediaFrameV1.PeerRequest -> writer.context(frame.context)

                is CellularMediaFrameV1.PeerSnapshot -> {
                    writer.context(frame.context)
                    // Peers are capped at 256 and must already be sorted by radioId and then
                    // sessionId, matching the cap that decodeFrame enforces.
                    require(frame.peers.size <= 256) { "CELLULAR_MEDIA_PEERS_INVALID" }
                    require(frame.peers == frame.peers.sortedWith(compareBy<CellularMediaPeerV1> { it.radioId }.thenBy { it.sessionId })) {
                        "CELLULAR_MEDIA_PEERS_NONCANONICAL"
                    }
                    writer.u16(frame.peers.size)
                    frame.peers.forEach { writer.peer(it) }
                }

                is CellularMediaFrameV1.KeyEnvelope -> writer.keyEnvelope(frame.envelope, true)
                is CellularMediaFrameV1.Voice -> writer.voice(frame.voice)
                is CellularMediaFrameV1.Ack -> {
                    // 1..9 are exactly the frame type values that decodeFrame accepts.
                    require(frame.acknowledgedType in 1..9) { "CELLULAR_MEDIA_ACK_INVALID" }
                    writer.u8(frame.acknowledgedType)
                    writer.text(frame.code, 3, 96)
                }

                is CellularMediaFrameV1.Error -> {
                    writer.text(frame.code, 3, 96)
                    writer.bool(frame.terminal)
                }
            }
            val payload = writer.finish()
            try {
                // The header is 4 bytes of magic, a version byte of 1, a type byte, two zero flag
                // bytes and a 4-byte payload length. A 100-byte payload gives a 112-byte array
                // with 100 in the length field.
                ByteBuffer.allocate(12 + payload.size)
                    .order(ByteOrder.BIG_ENDIAN)
                    .put(MEDIA_MAGIC)
                    .put(1)
                    .put(frame.type.toByte())
                    .putShort(0)
                    .putInt(payload.size)
                    .put(payload)
                    .array()
            } finally {
                // The payload has already been copied into the framed array, so it is wiped here.
                payload.fill(0)
            }
        }

    fun decodeFrame(bytes: ByteArray): CellularMediaFrameV1 {
        // 12 is a header with an empty payload, and 12288 is 12 plus the 12276-byte payload limit.
        require(bytes.size in 12..12288) {
            "CELLULAR_MEDIA_FRAME_SIZE_INVALID"
        }
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val magic = ByteArray(4)
        var payload: ByteArray? = null
        var decoded: CellularMediaFrameV1? = null
        return try {
            input.get(magic)
            require(magic.contentEquals(MEDIA_MAGIC)) { "CELLULAR_MEDIA_FRAME_MAGIC_INVALID" }
            require(input.get().toInt() and 0xff == 1) { "CELLULAR_MEDIA_FRAME_VERSION_INVALID" }
            val type = input.get().toInt() and 0xff
            // Only zero flags are accepted, which is the value encodeFrame always writes.
            require(input.short.toInt() == 0) { "CELLULAR_MEDIA_FRAME_FLAGS_INVALID" }
            val length = input.int
            // The declared length must equal exactly the bytes left after the header, so the body
            // neither falls short nor carries trailing data.
            require(length == input.remaining()) { "CELLULAR_MEDIA_FRAME_LENGTH_INVALID" }
            val body = ByteArray(length).also(input::get)
            payload = body
            val reader = WireReader(body, 12276)
            val frame = when (type) {
                1 -> CellularMediaFrameV1.ServerHello(
                    connectionId = reader.text(16, 128),
                    routeEpoch = reader.u64(),
                    connectionExpiresAtMs = reader.u64(),
                    heartbeatIntervalMs = toIntExact(reader.u32()),
                    relayId = reader.text(3, 128),
                )

                2 -> {
                    val epoch = reader.u64()
                    val count = reader.u16()
                    // The count is bounded before the list is sized and filled, so at most 1024
                    // talkgroup ids are read.
                    require(count <= 1024) { "CELLULAR_MEDIA_SUBSCRIPTION_INVALID" }
                    val talkgroups = buildList(count) { repeat(count) { add(toIntExact(reader.u32())) } }
                    validateTalkgroups(talkgroups)
                    CellularMediaFrameV1.Subscribe(epoch, talkgroups, reader.bool())
                }

                // Arguments are evaluated in order: route epoch, sent time, then nonce.
                3 -> CellularMediaFrameV1.Heartbeat(reader.u64(), reader.u64(), reader.base64UrlToken(16, 64))
                4 -> CellularMediaFrameV1.PeerRequest(reader.context())

                5 -> {
                    val context = reader.context()
                    val count = reader.u16()
                    require(count <= 256) { "CELLULAR_MEDIA_PEERS_INVALID" }
                    val peers = ArrayList<CellularMediaPeerV1>()
                    try {
                        // If a later peer fails to decode, the peers already read are closed
                        // before the exception propagates.
                        repeat(count) { peers += reader.peer() }
                        CellularMediaFrameV1.PeerSnapshot(context, peers.toList())
                    } catch (exception: Throwable) {
                        peers.forEach { it.close() }
                        throw exception
                    }
                }

                6 -> CellularMediaFrameV1.KeyEnvelope(reader.keyEnvelope())
                7 -> CellularMediaFrameV1.Voice(reader.voice())
                // The acknowledged type is not range-checked here. A value such as 10 is rejected
                // instead when encodeFrame re-encodes the frame below.
                8 -> CellularMediaFrameV1.Ack(reader.u8(), reader.text(3, 96))
                9 -> CellularMediaFrameV1.Error(reader.text(3, 96), reader.bool())
                else -> error("CELLULAR_MEDIA_FRAME_TYPE_INVALID")
            }
            // The frame is recorded before finish and the round-trip check so that the catch block
            // can close it.
            decoded = frame
            reader.finish()
            // Reject any encoding that does not round-trip byte for byte.
            val canonical = encodeFrame(frame)
            // The comparison covers the header as well, so magic, version, type, flags and length
            // must also match byte for byte.
            try {
                require(canonical.contentEquals(bytes)) { "CELLULAR_MEDIA_FRAME_NONCANONICAL" }
            } finally {
                canonical.fill(0)
            }
            magic.fill(0)
            body.fill(0)
            frame
        } catch (exception: Throwable) {
            magic.fill(0)
            // payload is null if the failure happened before the body was read.
            payload?.fill(0)
            decoded?.close()
            throw exception
        }
    }

    /**
     * The signed bytes are the ASCII domain string ending in a NUL byte, followed by the envelope
     * written with false as its second argument, whereas the KeyEnvelope frame path passes true.
     */
    fun keyEnvelopeSigningBytes(envelope: CellularMediaKeyEnvelopeV1): ByteArray =
        WireWriter(12288).use { writer ->
            val domain = "Linkd-DMR-media-key-envelope-v1\u0000".toByteArray(Charsets.US_ASCII)
            try {
                writer.raw(domain)
                writer.keyEnvelope(envelope, false)
                writer.finish()
            } finally {
                // The domain bytes are zero-filled after use, as the other scratch arrays in this
                // object are.
                domain.fill(0)
            }
        }
}
