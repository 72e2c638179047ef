/*
 * Opening a frame yields either Accepted, which holds the frame and must be closed to release it,
 * or Rejected with a code.
 */
package com.selsatia.dmr.engine.cellular

sealed interface CellularVoiceFrameOpenResult {
    class Accepted(
        val sequence: Long,
        val timestampMs: Long,
        val expiresAtMs: Long,
        val plaintext: OwnedCellularEncodedVoiceFrame
    ) : CellularVoiceFrameOpenResult, AutoCloseable {
        override fun close() {
            plaintext.close()
        }
    }

    data class Rejected(val code: CellularVoiceFrameOpenCode) : CellularVoiceFrameOpenResult
}
