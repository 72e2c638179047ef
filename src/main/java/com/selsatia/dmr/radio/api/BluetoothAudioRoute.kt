/*
 * Audio paths: the phone itself, Bluetooth output only, or both directions.
 */
package com.selsatia.dmr.radio.api

enum class BluetoothAudioRoute { DEVICE, BLUETOOTH_OUTPUT, BLUETOOTH_FULL_DUPLEX }
