/*
 * Writes a MetadataRetentionPolicy by enum name into the same key and format that
 * applyRetentionPolicy uses.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

import com.selsatia.dmr.core.model.MetadataRetentionPolicy

fun MutablePreferences.applyRetentionPolicyAlt(policy: MetadataRetentionPolicy) {
    this[metadataRetentionPolicyPreference] = policy.name
}
