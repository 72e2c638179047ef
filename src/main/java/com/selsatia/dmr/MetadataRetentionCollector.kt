/*
 * Reads metadataRetentionPolicyPreference from each Preferences value, parses it and emits the
 * resulting policy downstream.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences

import com.selsatia.dmr.core.model.MetadataRetentionPolicy

import kotlinx.coroutines.flow.FlowCollector

class MetadataRetentionCollector(
    private val collector: FlowCollector<MetadataRetentionPolicy>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key yields null, which is passed to the parser unchanged.
        collector.emit(parseMetadataRetentionPolicy(value[metadataRetentionPolicyPreference]))
    }
}
