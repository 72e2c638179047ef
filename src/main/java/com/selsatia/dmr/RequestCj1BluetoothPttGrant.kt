/*
 * Requests a PTT grant from the communication engine for the Bluetooth input source.
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource

internal suspend fun AppViewModel.requestCj1BluetoothPttGrant(): Result<PttGrant> = communicationEngine.requestPtt(PttInputSource.BLUETOOTH)
