package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationTransport
import java.time.Duration

/**
 * Configuration that automatic add-on selection is validated against.
 */
data class HybridAutomaticConfiguration(
    val configurationId: String,
    val qualitySourceId: String,
    val maximumMeasurementAge: Duration,
    val enabledAddOnTransports: Set<CommunicationTransport>,
)
