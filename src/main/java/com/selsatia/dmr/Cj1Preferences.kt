/*
 * Declares the DataStore keys of the CJ-1 runtime policy, its backup copy and the retention
 * policy, and parses stored strings back into enums. Every parser calls valueOf inside
 * runCatching, so a missing or unrecognised stored name falls back to a default instead of
 * throwing. Renaming an enum constant therefore resets that stored choice to its default on the
 * next read.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.selsatia.dmr.account.Cj1BluetoothAudioRoute
import com.selsatia.dmr.account.Cj1PhysicalProfile
import com.selsatia.dmr.account.Cj1RequestedTransport
import com.selsatia.dmr.core.model.Cj1DisplayMode
import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import com.selsatia.dmr.core.model.ProgrammableRadioAction

// Keys of linkdPreferences for the CJ-1 runtime policy, its signed-configuration backup and
// the retention policy.
internal val cj1RequestedTransportPreference = stringPreferencesKey("cj1_requested_transport")
internal val cj1NearbyDirectEnabledPreference = booleanPreferencesKey("cj1_nearby_direct_enabled")
internal val cj1PhysicalProfilePreference = stringPreferencesKey("cj1_physical_profile")
internal val cj1BluetoothRoutePreference = stringPreferencesKey("cj1_bluetooth_route")
internal val cj1BluetoothPttRequestedPreference = booleanPreferencesKey("cj1_bluetooth_ptt_requested")
internal val cj1DiagnosticsAllowedPreference = booleanPreferencesKey("cj1_diagnostics_allowed")
/**
 * This string is stored and read back as is, with no enum parsing.
 */
internal val cj1AppliedConfigVersionPreference = stringPreferencesKey("cj1_applied_config_version")
internal val cj1RollbackAvailablePreference = booleanPreferencesKey("cj1_rollback_available")
/**
 * This is an Int key; when it is unset, the reconnect count falls back to the policy default.
 */
internal val cj1ReconnectCountPreference = intPreferencesKey("cj1_reconnect_count")
/**
 * The display mode is read on its own through parseCj1DisplayMode and is not part of the runtime
 * policy built below.
 */
internal val cj1DisplayModePreference = stringPreferencesKey("cj1_display_mode")

/**
 * The backup keys mirror the live policy keys except rollback availability, reconnect count and
 * display mode, which have no backup.
 */
internal val cj1BackupRequestedTransportPreference = stringPreferencesKey("cj1_backup_requested_transport")
internal val cj1BackupNearbyDirectEnabledPreference = booleanPreferencesKey("cj1_backup_nearby_direct_enabled")
internal val cj1BackupPhysicalProfilePreference = stringPreferencesKey("cj1_backup_physical_profile")
internal val cj1BackupBluetoothRoutePreference = stringPreferencesKey("cj1_backup_bluetooth_route")
internal val cj1BackupBluetoothPttRequestedPreference = booleanPreferencesKey("cj1_backup_bluetooth_ptt_requested")
internal val cj1BackupDiagnosticsAllowedPreference = booleanPreferencesKey("cj1_backup_diagnostics_allowed")
internal val cj1BackupAppliedConfigVersionPreference = stringPreferencesKey("cj1_backup_applied_config_version")

internal val metadataRetentionPolicyPreference = stringPreferencesKey("metadata_retention_policy")

/** Stored names are enum names; a missing or unknown name gives the field's default. */
internal fun Preferences.cj1RuntimePolicyFromPreferences(): Cj1RuntimePolicy {
    // A default-constructed policy supplies each field's fallback, so changing a default in
    // Cj1RuntimePolicy changes what an empty store reads as.
    val defaults = Cj1RuntimePolicy()
    // appliedConfigVersion alone takes no fallback: an absent key stays null rather than taking
    // the default policy's value.
    return Cj1RuntimePolicy(
        requestedTransport = this[cj1RequestedTransportPreference]
            ?.let { name -> runCatching { Cj1RequestedTransport.valueOf(name) }.getOrNull() }
            ?: defaults.requestedTransport,
        nearbyDirectEnabled = this[cj1NearbyDirectEnabledPreference] ?: defaults.nearbyDirectEnabled,
        physicalProfile = this[cj1PhysicalProfilePreference]
            ?.let { name -> runCatching { Cj1PhysicalProfile.valueOf(name) }.getOrNull() }
            ?: defaults.physicalProfile,
        bluetoothAudioRoute = this[cj1BluetoothRoutePreference]
            ?.let { name -> runCatching { Cj1BluetoothAudioRoute.valueOf(name) }.getOrNull() }
            ?: defaults.bluetoothAudioRoute,
        bluetoothPttRequested = this[cj1BluetoothPttRequestedPreference] ?: defaults.bluetoothPttRequested,
        diagnosticsAllowed = this[cj1DiagnosticsAllowedPreference] ?: defaults.diagnosticsAllowed,
        appliedConfigVersion = this[cj1AppliedConfigVersionPreference],
        rollbackAvailable = this[cj1RollbackAvailablePreference] ?: defaults.rollbackAvailable,
        reconnectCount = this[cj1ReconnectCountPreference] ?: defaults.reconnectCount,
    )
}

/**
 * A null receiver, or a name matching no Cj1DisplayMode constant, gives NIGHT, so an empty store
 * shows night mode.
 */
internal fun String?.parseCj1DisplayMode(): Cj1DisplayMode =
    this?.let { name -> runCatching { Cj1DisplayMode.valueOf(name) }.getOrNull() } ?: Cj1DisplayMode.NIGHT

/** Unset or unknown means history stays off. */
internal fun parseMetadataRetentionPolicy(name: String?): MetadataRetentionPolicy =
    name?.let { runCatching { MetadataRetentionPolicy.valueOf(it) }.getOrNull() }
        ?: MetadataRetentionPolicy.DISABLED

/**
 * The caller picks the fallback for each use. The button settings collector, for example, passes
 * SCAN for button one's short press, so an unknown stored name there reads as SCAN.
 */
internal fun String?.parseProgrammableRadioAction(default: ProgrammableRadioAction): ProgrammableRadioAction =
    this?.let { name -> runCatching { ProgrammableRadioAction.valueOf(name) }.getOrNull() } ?: default
