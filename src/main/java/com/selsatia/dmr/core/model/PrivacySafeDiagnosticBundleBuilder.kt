/*
 * Assembles a diagnostic bundle at schema version 1, copying the input's snapshots and counters
 * unchanged and running caller metadata through sanitizeMetadata.
 */
package com.selsatia.dmr.core.model

class PrivacySafeDiagnosticBundleBuilder {
    /**
     * Only metadata is filtered. Example: {"device_model":" Pixel\n","user":"x"} yields
     * {"device_model":"Pixel"} after the control character is removed and the value is trimmed.
     */
    fun build(
        input: PrivacySafeDiagnosticInput,
        untrustedMetadata: Map<String, String> = emptyMap(),
    ): PrivacySafeDiagnosticBundle = PrivacySafeDiagnosticBundle(
        schemaVersion = 1,
        capturedAtMs = input.capturedAtMs,
        module = input.module,
        transport = input.transport,
        thermal = input.thermal,
        reconnect = input.reconnect,
        droppedFrameCount = input.droppedFrameCount,
        transportChangeCount = input.transportChangeCount,
        metadata = sanitizeMetadata(untrustedMetadata),
    )

    // Keeps only allow-listed keys; values lose control characters, are trimmed and capped, and dropped if empty.
    fun sanitizeMetadata(untrusted: Map<String, String>): Map<String, String> = untrusted.entries
        .asSequence()
        .filter { it.key in ALLOWED_METADATA_KEYS }
        .sortedBy { it.key }
        .mapNotNull { (key, value) -> value.filterNot(Char::isISOControl).trim().take(MAX_METADATA_VALUE_LENGTH).ifEmpty { null }?.let { key to it } }
        .toMap()

    companion object {
        // Applied after trimming, so a 200-character value keeps only its first 128 characters.
        private const val MAX_METADATA_VALUE_LENGTH = 128
        // Keys outside this set are dropped, and toMap keeps the key-sorted order, so metadata
        // iterates alphabetically.
        val ALLOWED_METADATA_KEYS = setOf("android_version", "app_version", "build_code", "device_model", "radio_firmware")
    }
}
