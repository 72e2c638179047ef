/*
 * Defines what a radio backend offers: connecting and disconnecting, reading the channel, identity
 * and diagnostics, applying channel and privacy settings, and controlling monitor, scan and
 * transmit. State and capabilities are StateFlows, which always hold a latest value, while events
 * and analyzer samples are plain flows. Every action suspends and returns a Result.
 */
package com.selsatia.dmr.radio.api

import com.selsatia.dmr.core.model.AnalyzerSample
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioDiagnostics
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioIdentity
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.model.ScanList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface RadioController {
    val state: StateFlow<RadioState>
    val capabilities: StateFlow<RadioCapabilities>
    /**
     * A plain Flow, so unlike state and capabilities this interface promises no current value to a
     * collector that subscribes late.
     */
    val events: Flow<RadioEvent>
    val analyzerSamples: Flow<AnalyzerSample>

    suspend fun connect(): Result<Unit>
    suspend fun disconnect(): Result<Unit>
    suspend fun readCurrentChannel(): Result<RadioChannel>
    suspend fun readIdentity(): Result<RadioIdentity>
    suspend fun readDiagnostics(): Result<RadioDiagnostics>
    suspend fun applyChannel(channel: RadioChannel): Result<Unit>
    /**
     * The request must still be open while this runs, since useBytes throws once it is closed.
     * Null turns privacy off.
     */
    suspend fun applyPrivacyMaterial(material: PrivacyWriteRequest?): Result<Unit>
    suspend fun nuisanceDeleteCurrent(): Result<Unit>
    suspend fun setMonitor(enabled: Boolean): Result<Unit>
    suspend fun startScan(scanList: ScanList): Result<Unit>
    suspend fun stopScan(): Result<Unit>
    suspend fun startTransmit(): Result<Unit>
    suspend fun stopTransmit(): Result<Unit>
}
