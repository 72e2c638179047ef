/*
 * Turns a Preferences flow into a policy flow; each collect call collects the source through a new
 * MetadataRetentionCollector, one policy per value.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences

import com.selsatia.dmr.core.model.MetadataRetentionPolicy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MetadataRetentionFlow(private val flow: Flow<Preferences>) : Flow<MetadataRetentionPolicy> {
    override suspend fun collect(collector: FlowCollector<MetadataRetentionPolicy>) {
        flow.collect(MetadataRetentionCollector(collector))
    }
}
