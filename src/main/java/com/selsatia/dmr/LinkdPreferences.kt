package com.selsatia.dmr

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's preferences store: settings, CJ-1 runtime choices, retention and AI settings. */
val Context.linkdPreferences: DataStore<Preferences> by preferencesDataStore(name = "linkd_preferences")
