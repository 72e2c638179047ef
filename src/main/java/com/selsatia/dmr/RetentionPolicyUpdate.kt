/*
 * Saves a retention policy through applyRetentionPolicy in one DataStore edit, returning the
 * updated Preferences snapshot.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.edit

import com.selsatia.dmr.core.model.MetadataRetentionPolicy

suspend fun AppViewModel.updateRetentionPolicy(policy: MetadataRetentionPolicy) = context.linkdPreferences.edit { prefs -> prefs.applyRetentionPolicy(policy) }
