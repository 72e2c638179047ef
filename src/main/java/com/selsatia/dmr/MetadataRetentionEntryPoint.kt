/*
 * Lets code that Hilt does not construct fetch the LocalRadioRepository from the singleton
 * component through this entry point.
 */
package com.selsatia.dmr

import com.selsatia.dmr.data.LocalRadioRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Small Hilt surface for retention workers. */
@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface MetadataRetentionEntryPoint {
    fun localRadioRepository(): LocalRadioRepository
}
