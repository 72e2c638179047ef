package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.cj1.protocol.Cj1ChannelCodec
import com.selsatia.dmr.radio.cj1.protocol.Cj1PacketCodec

/**
 * Decodes and checks a write/set request before it reaches the radio and returns its command byte.
 * Any command not listed below is refused.
 */
internal fun validateCj1HardwareRequest(
    frame: ByteArray,
    allowUnverifiedPrivacyLabWrite: Boolean = false,
    receiveOnlyLabRuntimeAuthorized: Boolean = false,
    patchedFirmwareIdentityAuthorized: Boolean = false,
    verifiedArc4DeviceWriteAuthorized: Boolean = false,
    verifiedArc4V012DisableAuthorized: Boolean = false,
): Int {
    require(frame.size <= 1033) { "CJ-1 request frame exceeds the protected service limit." }
    val packet = Cj1PacketCodec.decode(frame)
    // Payloads of 0x22 and 0x29 can hold key material, so the finally block zeroes them whether
    // validation passes or throws.
    val wipeData = packet.command == 0x22 || packet.command == 0x29
    try {
        require(packet.operation == 1) { "The CJ-1 hardware transport accepts write requests only." }
        require(packet.statusOrRequest == 1) { "The CJ-1 hardware transport accepts set requests only." }
        when (packet.command) {
            0x22 -> {
                require(packet.data.size == 0xa3) { "The digital-channel request has an invalid length." }
                // Offset 150 is passed as the privacy selector and the 8 bytes at 151..158 as the
                // key area. That copy is wiped inside validatePrivacyOff.
                validatePrivacyOff(packet.data[150], packet.data.copyOfRange(151, 159))
            }
            0x23 -> require(packet.data.size == 0x13) { "The analog-channel request has an invalid length." }
            0x27 -> require(packet.data.contentEquals(byteArrayOf(1))) { "The CJ-1 hardware request is invalid." }
            0x26 -> require(packet.data.size == 1 && (packet.data[0] == 1.toByte() || packet.data[0] == 2.toByte())) { "The transmit request is invalid." }
            0x29 -> {
                // A disable request (enable byte 0) may also pass with the V012 disable authorization alone.
                validateExactV012Arc4Mode4Payload(packet.data)
                val disableOperation = packet.data[1] == 0.toByte()
                // && binds tighter than ||, so the V012 disable authorization counts only when the
                // enable byte is 0.
                require(
                    Cj1Arc4LabWriteGate.isAllowed(
                        false,
                        allowUnverifiedPrivacyLabWrite,
                        receiveOnlyLabRuntimeAuthorized,
                        patchedFirmwareIdentityAuthorized,
                    ) || verifiedArc4DeviceWriteAuthorized || disableOperation && verifiedArc4V012DisableAuthorized,
                ) {
                    "CJ-1 privacy command 0x29 requires the isolated listen lab or the exact device-bound V012 selector-1 authorization."
                }
            }
            // The byte is read unsigned, so 0xFF becomes 255 and is rejected rather than read as
            // -1.
            0x2a -> require(packet.data.size == 1 && packet.data[0].toInt() and 0xff in 0..5) { "The microphone-gain request is invalid." }
            0x2f -> require(packet.data.size == 1 && (packet.data[0] == 1.toByte() || packet.data[0] == 2.toByte())) { "The monitor request is invalid." }
            0x2e -> require(packet.data.size == 1 && packet.data[0].toInt() and 0xff in 1..9) { "The CJ-1 volume request has an invalid value." }
            0x2b, 0x32, 0x34 -> require(packet.data.contentEquals(byteArrayOf(1))) { "The CJ-1 hardware request is invalid." }
            0x3b -> require(packet.data.size == 1) { "The transmit-timeout request has an invalid length." }
            else -> error("Command 0x${packet.command.toString(16).padStart(2, '0')} is not available through the CJ-1 hardware transport.")
        }
        return packet.command
    } finally {
        if (wipeData) packet.data.fill(0)
    }
}

/**
 * Checks a V012 mode-4 ARC4 payload: selector, enable flag, KID and a 32-byte key area.
 */
fun validateExactV012Arc4Mode4Payload(payload: ByteArray) {
    require(payload.size == 35) {
        "V012 mode 4 requires selector, enable, KID, and a 32-byte key area."
    }
    require(payload[0] == 0x04.toByte()) {
        "Only the audited V012 dynamic mode-4 selector is allowed."
    }
    when (payload[1]) {
        // Enable leaves bytes 2..7 (KID plus five key bytes) free, and the remaining 27 bytes must
        // be zero: 35 - 8 = 27.
        0x01.toByte() -> require(payload.drop(8).all { it == 0.toByte() }) {
            "ARC4 mode 4 must contain five raw key bytes followed by 27 zero bytes."
        }
        0x00.toByte() -> {
            require(payload[2] == 0.toByte()) { "ARC4 mode-4 disable must contain a zero KID." }
            require(payload.drop(3).all { it == 0.toByte() }) {
                "ARC4 mode-4 disable must contain a zero key area."
            }
        }
        else -> error("The audited V012 mode-4 enable value is invalid.")
    }
}

/**
 * The finally block wipes the key copy even when the selector check fails first.
 */
private fun validatePrivacyOff(selector: Byte, keyBytes: ByteArray) {
    try {
        require(selector == 2.toByte()) { "Unverified Enhanced Privacy writes are blocked." }
        require(keyBytes.contentEquals(Cj1ChannelCodec.CLEAR_KEY_FILLER)) {
            "Privacy-disable requests must not contain key material."
        }
    } finally {
        keyBytes.fill(0)
    }
}

/**
 * A valid response echoes the expected command with operation 0 and status 0..2. A transmit
 * command (0x26) accepts only status 0.
 */
internal fun validateDaemonResponse(frame: ByteArray, expectedCommand: Int, sensitive: Boolean) {
    val packet = Cj1PacketCodec.decode(frame)
    try {
        if (packet.command != expectedCommand) {
            throw IllegalArgumentException("The protected radio service returned a response for another command.")
        }
        if (packet.operation !=  0) {
            throw IllegalArgumentException("The protected radio service returned an invalid response operation.")
        }
        if (packet.statusOrRequest < 0 || packet.statusOrRequest >= 3) {
            throw IllegalArgumentException("The protected radio service returned an invalid response status.")
        }
        if (expectedCommand == 0x26 && packet.statusOrRequest !=  0) {
            throw IllegalArgumentException("The protected radio service did not confirm the transmit command.")
        }
    } finally {
        if (sensitive) packet.data.fill(0)
    }
}

/**
 * Keeps the message on one line and masks any value after key, secret or token.
 */
internal fun Throwable.safeTransportMessage(): String = (message?.take(220) ?: javaClass.simpleName)
    .replace(Regex("[\\r\\n\\t]"), " ")
    .replace(Regex("(?i)(key|secret|token)\\s*[:=]\\s*\\S+"), "$1=[REDACTED]")
