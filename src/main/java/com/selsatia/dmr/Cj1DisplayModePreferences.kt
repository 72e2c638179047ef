/*
 * Stores a Cj1DisplayMode under its enum constant name, so renaming a constant changes the stored
 * value.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

import com.selsatia.dmr.core.model.Cj1DisplayMode

fun MutablePreferences.applyCj1DisplayMode(mode: Cj1DisplayMode) {
    this[cj1DisplayModePreference] = mode.name
}
