/*
 * Checks that the CJ-1 runtime policy and the metadata-retention setting round-trip through an
 * in-memory MutablePreferences, with no DataStore file. Each test writes through the apply/set
 * helpers, then reads back through the parsing helpers, so a renamed key or a changed default
 * fails here.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.mutablePreferencesOf
import com.selsatia.dmr.account.Cj1BluetoothAudioRoute
import com.selsatia.dmr.account.Cj1PhysicalProfile
import com.selsatia.dmr.account.Cj1RequestedTransport
import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Cj1PreferencesTest {

    @Test
    fun policyWrittenByTheSettingsActionsIsReadBackAndUnknownNamesFallBack() {
        val preferences = mutablePreferencesOf()
        preferences.setCj1RequestedTransport(Cj1RequestedTransport.AUTO)
        preferences.applyCj1NearbyDirect(true)
        // Stored raw, so the reader meets a name no route has; the DEVICE expected below is its
        // fallback.
        preferences[cj1BluetoothRoutePreference] = "NOT_A_ROUTE"
        // Set before the PTT policy change on purpose: that later change is what must clear it.
        preferences[cj1AppliedConfigVersionPreference] = "v7"
        preferences.applyCj1BluetoothPttPolicy(true)

        val policy = preferences.cj1RuntimePolicyFromPreferences()

        assertEquals(Cj1RequestedTransport.AUTO, policy.requestedTransport)
        assertEquals(true, policy.nearbyDirectEnabled)
        assertEquals(true, policy.bluetoothPttRequested)
        assertEquals(Cj1BluetoothAudioRoute.DEVICE, policy.bluetoothAudioRoute)
        // Never written here, so STANDARD is the reader's default for a missing key.
        assertEquals(Cj1PhysicalProfile.STANDARD, policy.physicalProfile)
        // Any local policy change drops the applied signed-configuration version.
        assertNull(policy.appliedConfigVersion)
    }

    @Test
    fun retentionPolicyIsStoredAndReadUnderOneKey() = runBlocking {
        val preferences = mutablePreferencesOf()
        // An empty store reads as DISABLED, so retention stays off until it is set.
        assertEquals(
            MetadataRetentionPolicy.DISABLED,
            MetadataRetentionFlow(flowOf(preferences.toPreferences())).first(),
        )

        preferences.applyRetentionPolicy(MetadataRetentionPolicy.THIRTY_DAYS)

        // Each read wraps a new toPreferences() snapshot in a one-value flow, so it sees the write
        // made since.
        assertEquals(
            MetadataRetentionPolicy.THIRTY_DAYS,
            MetadataRetentionFlow(flowOf(preferences.toPreferences())).first(),
        )
    }
}
