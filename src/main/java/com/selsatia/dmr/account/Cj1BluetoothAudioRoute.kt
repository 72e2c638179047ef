/*
 * Three places audio can be routed: the device, a headset, or the speaker.
 */
package com.selsatia.dmr.account

enum class Cj1BluetoothAudioRoute {
    DEVICE,
    HEADSET,
    SPEAKER
}
