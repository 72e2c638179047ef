/*
 * Stores a MetadataRetentionPolicy as its enum constant name under
 * metadataRetentionPolicyPreference, matching applyRetentionPolicyAlt.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

import com.selsatia.dmr.core.model.MetadataRetentionPolicy

fun MutablePreferences.applyRetentionPolicy(policy: MetadataRetentionPolicy) {
    this[metadataRetentionPolicyPreference] = policy.name
}
