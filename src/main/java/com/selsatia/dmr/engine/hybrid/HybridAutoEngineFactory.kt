/*
 * Two construction presets for HybridAutoEngine that differ only in whether automatic selection is
 * configured. Both default to FailClosedTransportAuthorizationGate, the RETURN_TO_CJ1_RF
 * revocation policy, Dispatchers.Default and the UTC system clock, and the caller can override
 * each of these.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.FailClosedTransportAuthorizationGate
import com.selsatia.dmr.engine.api.TransportAuthorizationGate
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * unconfigured passes no configuration and no quality source, so the engine's gate is UNCONFIGURED
 * and enableAutomaticMode fails with HYBRID_AUTOMATIC_NOT_CONFIGURED. production passes both
 * through unchecked. The engine validates them at construction, and a mismatched source id leaves
 * automatic mode UNAVAILABLE rather than throwing.
 */
object HybridAutoEngineFactory {
    /** Builds an engine without automatic configuration or quality source. */
    fun unconfigured(
        cj1Rf: CommunicationEngine,
        cellular: CommunicationEngine,
        mesh: CommunicationEngine,
        authorizationGate: TransportAuthorizationGate = FailClosedTransportAuthorizationGate,
        authorizationFailurePolicy: HybridAuthorizationFailurePolicy = HybridAuthorizationFailurePolicy.RETURN_TO_CJ1_RF,
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
        clock: Clock = Clock.systemUTC(),
    ): HybridAutoEngine = HybridAutoEngine(
        cj1Rf = cj1Rf,
        cellular = cellular,
        mesh = mesh,
        qualitySource = null,
        automaticConfiguration = null,
        authorizationGate = authorizationGate,
        authorizationFailurePolicy = authorizationFailurePolicy,
        dispatcher = dispatcher,
        clock = clock,
    )

    /**
     * Builds an engine with the supplied automatic configuration and quality source.
     */
    fun production(
        cj1Rf: CommunicationEngine,
        cellular: CommunicationEngine,
        mesh: CommunicationEngine,
        automaticConfiguration: HybridAutomaticConfiguration,
        qualitySource: HybridQualitySource,
        authorizationGate: TransportAuthorizationGate = FailClosedTransportAuthorizationGate,
        authorizationFailurePolicy: HybridAuthorizationFailurePolicy = HybridAuthorizationFailurePolicy.RETURN_TO_CJ1_RF,
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
        clock: Clock = Clock.systemUTC(),
    ): HybridAutoEngine = HybridAutoEngine(
        cj1Rf = cj1Rf,
        cellular = cellular,
        mesh = mesh,
        qualitySource = qualitySource,
        automaticConfiguration = automaticConfiguration,
        authorizationGate = authorizationGate,
        authorizationFailurePolicy = authorizationFailurePolicy,
        dispatcher = dispatcher,
        clock = clock,
    )
}
