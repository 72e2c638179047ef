/*
 * Declares the four singleton-scoped dependencies the CPS bridge pulls from Hilt: the local radio
 * repository, the data mutation barrier, the radio controller and the radio service status.
 */
package com.selsatia.dmr.cps

import com.selsatia.dmr.data.LocalDataMutationBarrier
import com.selsatia.dmr.data.LocalRadioRepository
import com.selsatia.dmr.radio.api.RadioController
import com.selsatia.dmr.service.RadioServiceStatus
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt entry point through which the CPS bridge provider obtains its
 * dependencies.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface CpsBridgeEntryPoint {
    fun localRadioRepository(): LocalRadioRepository
    fun localDataMutationBarrier(): LocalDataMutationBarrier
    fun radioController(): RadioController
    fun radioServiceStatus(): RadioServiceStatus
}
