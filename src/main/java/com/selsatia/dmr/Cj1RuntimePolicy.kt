/*
 * Immutable record of the runtime settings in force, from requested transport and Bluetooth
 * routing to the applied config version and reconnect count.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.Cj1BluetoothAudioRoute
import com.selsatia.dmr.account.Cj1PhysicalProfile
import com.selsatia.dmr.account.Cj1RequestedTransport

/**
 * With every default taken it means RF transport, standard profile, device audio, every flag off,
 * no applied version and zero reconnects.
 */
internal data class Cj1RuntimePolicy(
    val requestedTransport: Cj1RequestedTransport = Cj1RequestedTransport.RF,
    val nearbyDirectEnabled: Boolean = false,
    val physicalProfile: Cj1PhysicalProfile = Cj1PhysicalProfile.STANDARD,
    val bluetoothAudioRoute: Cj1BluetoothAudioRoute = Cj1BluetoothAudioRoute.DEVICE,
    val bluetoothPttRequested: Boolean = false,
    val diagnosticsAllowed: Boolean = false,
    val appliedConfigVersion: String? = null,
    val rollbackAvailable: Boolean = false,
    val reconnectCount: Int = 0
)
