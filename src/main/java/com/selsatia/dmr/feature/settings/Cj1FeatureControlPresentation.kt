/*
 * Immutable state for the CJ-1 feature controls, whose defaults describe a signed-out, idle screen
 * with every action flag false.
 */
package com.selsatia.dmr.feature.settings

data class Cj1FeatureControlPresentation(
    val sessionAvailable: Boolean = false,
    val busy: Boolean = false,
    val dispatcherLite: String = "Sign in with the current CJ-1 to load",
    val transportHandoff: String = "Manual RF remains the safe default",
    val nearbyCoordination: String = "Direct authenticated peers only",
    val physicalControls: String = "Using the local hardware profile",
    val bluetoothPttAudio: String = "Disconnected",
    val signedConfiguration: String = "No trusted configuration pending",
    val fieldDiagnostics: String = "Privacy-safe metadata only",
    val pendingSignedConfigurations: Int = 0,
    val canChangeTransport: Boolean = false,
    val canToggleNearbyDirect: Boolean = false,
    val canToggleBluetoothPtt: Boolean = false,
    val canRollbackConfiguration: Boolean = false,
    val hasPendingConfigurationReceipt: Boolean = false,
    val canApplySignedConfiguration: Boolean = false,
    val canReportState: Boolean = false,
    val canSubmitDiagnostics: Boolean = false,
    val notice: String? = null,
    val error: String? = null
)
