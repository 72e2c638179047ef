/*
 * Reads a local provisioning payload under a strict size cap and turns any provisioning error into
 * a Failed state with a user message. readLocalProvisioningPayload fills a buffer one byte larger
 * than the limit, rejects empty or oversized input, and returns a trimmed copy.
 * provisioningFailure derives an error code from the exception type, flags whether the one-time
 * grant may already be spent, and picks the display text.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.identity.IdentityProvisioningException
import java.io.InputStream

fun readLocalProvisioningPayload(input: InputStream): ByteArray {
    // One byte beyond the limit so oversized input can be detected.
    val raw = ByteArray(MAX_LOCAL_PROVISIONING_PAYLOAD_BYTES + 1)
    var count = 0
    try {
        while (count < raw.size) {
            val read = input.read(raw, count, raw.size - count)
            if (read < 0) break
            // A zero-byte read would make the loop spin without progress, so fall back to a
            // single-byte read that either advances or detects end of stream.
            if (read == 0) {
                val single = input.read()
                if (single < 0) break
                raw[count++] = single.toByte()
            } else {
                count += read
            }
        }
        if (count == 0) throw ProvisioningInputException("PROVISIONING_INPUT_EMPTY")
        // Exactly 1024 bytes passes; 1025 bytes fill the buffer and fail the count test, while the
        // extra read catches any byte still left after the loop ends.
        if (count > MAX_LOCAL_PROVISIONING_PAYLOAD_BYTES || input.read() >= 0) {
            throw ProvisioningInputException("PROVISIONING_INPUT_TOO_LARGE")
        }
        // Return a trimmed copy because the finally block zeroes the working buffer; clearing the
        // copy is up to the caller.
        return raw.copyOf(count)
    } finally {
        // Wipe the working buffer so the payload does not linger in memory.
        raw.fill(0)
    }
}

const val MAX_LOCAL_PROVISIONING_PAYLOAD_BYTES = 1024

fun provisioningFailure(error: Throwable): ProvisioningOperationState.Failed {
    val code =
        when (error) {
            is IdentityProvisioningException -> error.code
            is ProvisioningInputException -> error.code
            else -> "PROVISIONING_FAILED"
        }
    // Failures that may occur after the one-time grant was already redeemed.
    val grantMayBeConsumed =
        code in
            setOf(
                "PROVISIONING_GRANT_ALREADY_CLAIMED",
                "PROVISIONING_TRANSPORT_FAILED",
                "CERTIFICATE_SIGNATURE_INVALID",
                "CERTIFICATE_ENCODING_INVALID",
                "CERTIFICATE_PAYLOAD_INVALID",
                "CERTIFICATE_NOT_CURRENT",
                "IDENTITY_PERSISTENCE_FAILED",
            )
    // Unmapped codes, including PROVISIONING_FAILED, get the generic fail-closed text.
    val message =
        when (code) {
            "PROVISIONING_QR_INVALID" -> "The provisioning payload is invalid or noncanonical."
            "PROVISIONING_INPUT_EMPTY" -> "The selected provisioning payload is empty."
            "PROVISIONING_INPUT_TOO_LARGE" -> "The provisioning payload exceeds the 1 KB limit."
            "PROVISIONING_QR_NOT_CURRENT" -> "The one-time provisioning code is expired."
            "PROVISIONING_QR_SCOPE_MISMATCH" -> "The code is for a different issuer or network."
            "PROVISIONING_OWNER_CONFIGURATION_REQUIRED" -> "Owner endpoint, trust, backend, and acceptance evidence are not configured."
            "PROVISIONING_TRANSPORT_NOT_INSTALLED" -> "The verified production provisioning transport is not installed."
            "PROVISIONING_GRANT_ALREADY_CLAIMED" -> "This one-time code was already claimed."
            "PROVISIONING_OFFLINE_SCANNER_NOT_VERIFIED" -> "Camera QR scanning is unavailable until an offline CJ-1 scanner passes device tests."
            else -> "Provisioning failed closed. Request a new one-time code from the owner."
        }
    return ProvisioningOperationState.Failed(message, grantMayBeConsumed)
}
