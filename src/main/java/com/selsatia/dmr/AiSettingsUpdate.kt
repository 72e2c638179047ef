/*
 * Suspends until a single DataStore edit has written every AI feature key through applyAiSettings.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.edit

import com.selsatia.dmr.core.model.AiFeatureSettings

suspend fun AppViewModel.updateAiSettings(settings: AiFeatureSettings) {
    context.linkdPreferences.edit { prefs -> prefs.applyAiSettings(settings) }
}
