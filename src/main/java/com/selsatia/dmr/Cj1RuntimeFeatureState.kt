/*
 * Holds one immutable snapshot of runtime feature state covering transport choice and handoff,
 * keying, the automatic and direct adapters, Bluetooth push-to-talk, thermal state, reconnects and
 * applied config. As a data class it changes only through copy(), which yields a new snapshot, and
 * equality compares every field.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.Cj1BluetoothAudioRoute
import com.selsatia.dmr.account.Cj1HandoffReason
import com.selsatia.dmr.account.Cj1ObservedTransport
import com.selsatia.dmr.account.Cj1PhysicalProfile
import com.selsatia.dmr.account.Cj1RequestedTransport
import com.selsatia.dmr.account.Cj1ThermalState

/**
 * The requested and observed transports are separate fields, so the defaults already disagree: RF
 * requested while observed is UNAVAILABLE. Each flag starts false, each count at zero and each
 * nullable code or version at null.
 */
internal data class Cj1RuntimeFeatureState(
    val requestedTransport: Cj1RequestedTransport = Cj1RequestedTransport.RF,
    val observedTransport: Cj1ObservedTransport = Cj1ObservedTransport.UNAVAILABLE,
    val handoffReason: Cj1HandoffReason = Cj1HandoffReason.NONE,
    val isKeyed: Boolean = false,
    val transitionInFlight: Boolean = false,
    val automaticRuntimeAvailable: Boolean = false,
    val automaticStatus: String = "Automatic adapter unavailable",
    val nearbyDirectEnabled: Boolean = false,
    val nearbyDirectRuntimeAvailable: Boolean = false,
    val nearbyDirectStatus: String = "Direct transport unavailable",
    val nearbyQueuedCount: Int = 0,
    val physicalProfile: Cj1PhysicalProfile = Cj1PhysicalProfile.STANDARD,
    val bluetoothAudioRoute: Cj1BluetoothAudioRoute = Cj1BluetoothAudioRoute.DEVICE,
    val bluetoothPttRequested: Boolean = false,
    val bluetoothPttEnabled: Boolean = false,
    val bluetoothConnected: Boolean = false,
    val bluetoothButtonObserved: Boolean = false,
    val bluetoothPttPressed: Boolean = false,
    val bluetoothDiagnosticCode: String? = null,
    val thermalState: Cj1ThermalState = Cj1ThermalState.UNKNOWN,
    val reconnectCount: Int = 0,
    val appliedConfigVersion: String? = null,
    val diagnosticsAllowed: Boolean = false,
    val rollbackAvailable: Boolean = false
)
