/*
 * Describes a Bluetooth device's capabilities; construction throws IllegalArgumentException on a
 * malformed id or name.
 */
package com.selsatia.dmr.radio.api

data class BluetoothAudioEndpoint(
    val endpointId: String,
    val displayName: String,
    val supportsAudioInput: Boolean,
    val supportsAudioOutput: Boolean,
    val supportsPttButton: Boolean,
) {
    init {
        // Ids are 3 to 128 characters, the first one alphanumeric.
        require(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{2,127}").matches(endpointId))
        require(displayName.isNotBlank() && displayName.length <= 128)
    }
}
