/*
 * Serializes an emergency event as version, id, epoch milliseconds, a talkgroup presence flag with
 * optional value, and kind name, then parses it back in that order. Both directions return
 * failures inside Result. Decode accepts only input that passes validEvent and re-encodes to the
 * same bytes.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.EmergencyEvent
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.time.Instant

/** Canonical wire codec for [EmergencyEvent] messages. */
object MeshEmergencyWireCodec {
  private const val VERSION = 1
  private const val MAXIMUM_BYTES = 512
  private val EMERGENCY_ID = Regex("^[\\p{L}\\p{Nd}._:-]+$")

  fun encode(event: EmergencyEvent): Result<ByteArray> =
    runCatching {
      require(validEvent(event)) { "MESH_EMERGENCY_EVENT_INVALID" }
      val output = ByteArrayOutputStream()
      DataOutputStream(output).use { data ->
        data.writeInt(VERSION)
        data.writeUTF(event.id)
        data.writeLong(event.timestamp.toEpochMilli())
        // The flag tells decode whether four talkgroup bytes follow.
        data.writeBoolean(event.talkgroupId != null)
        event.talkgroupId?.let(data::writeInt)
        data.writeUTF(event.kind.name)
      }
      // This size is checked after writing because modified UTF-8 can spend up to three bytes on
      // each of 128 id characters.
      output.toByteArray().also { encoded ->
        require(encoded.size <= MAXIMUM_BYTES) { "MESH_EMERGENCY_ENCODING_INVALID" }
      }
    }

  fun decode(encoded: ByteArray): Result<EmergencyEvent> =
    runCatching {
      // This floor sits below any real encoding: an eight-character ASCII id, no talkgroup and an
      // n-character kind name give 25 + n bytes.
      require(encoded.size in 24..MAXIMUM_BYTES) { "MESH_EMERGENCY_ENCODING_INVALID" }
      val data = DataInputStream(ByteArrayInputStream(encoded))
      require(data.readInt() == VERSION) { "MESH_EMERGENCY_VERSION_INVALID" }
      val identifier = data.readUTF()
      val timestamp = Instant.ofEpochMilli(data.readLong())
      val talkgroup = if (data.readBoolean()) data.readInt() else null
      // valueOf throws on an unknown name, and truncated input throws EOFException, so both become
      // a failed Result.
      val kind = EmergencyEvent.Kind.valueOf(data.readUTF())
      val event = EmergencyEvent(identifier, timestamp, talkgroup, kind)
      require(data.available() == 0 && validEvent(event)) { "MESH_EMERGENCY_ENCODING_INVALID" }
      // Re-encoding must reproduce the input exactly, so only canonical encodings are accepted.
      val canonical = encode(event).getOrThrow()
      try {
        require(canonical.contentEquals(encoded)) { "MESH_EMERGENCY_ENCODING_NONCANONICAL" }
      } finally {
        canonical.fill(0)
      }
      event
    }

  private fun validEvent(event: EmergencyEvent): Boolean =
    event.id.length in 8..128 &&
      EMERGENCY_ID.matches(event.id) &&
      runCatching { event.timestamp.toEpochMilli() >= 0 }.getOrDefault(false) &&
      (event.talkgroupId == null || validRadioAddress(event.talkgroupId))
}
