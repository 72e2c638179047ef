/*
 * Saves the chosen physical profile by its enum name and removes the applied-config version key in
 * the same preferences edit.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

import com.selsatia.dmr.account.Cj1PhysicalProfile

internal class AppViewModelCycleCj1PhysicalProfile(private val next: Cj1PhysicalProfile) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[cj1PhysicalProfilePreference] = next.name
        it.remove(cj1AppliedConfigVersionPreference)
    }
}
