/*
 * Saves a retention policy through applyRetentionPolicyAlt in one DataStore edit, returning the
 * resulting Preferences snapshot.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.edit

import com.selsatia.dmr.core.model.MetadataRetentionPolicy

suspend fun AppViewModel.updateRetentionPolicyAlt(policy: MetadataRetentionPolicy) = context.linkdPreferences.edit { prefs -> prefs.applyRetentionPolicyAlt(policy) }
