/*
 * Builds a CellularPttEngine in one of three setups. The unconfigured one has no backend or
 * adapters, so connect fails its readiness check, PTT is denied and every channel lookup returns
 * null. The production and owner-test setups take the caller's backend, adapters, resolver and
 * clock. Owner test also wraps the authorization gate in the execution context, where connect, PTT
 * and a watchdog check it.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

public object CellularPttEngineFactory {
    /**
     * Uses the system UTC clock and production execution, since neither is passed.
     */
    public fun unconfigured(
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
    ): CellularPttEngine = CellularPttEngine(
        backendConfiguration = null,
        productionAdapters = null,
        routeResolver = object : CellularChannelRouteResolver {
            override suspend fun resolve(channelId: String): CellularChannelRoute? = null
        },
        dispatcher = dispatcher,
    )

    public fun production(
        backend: CellularBackendConfiguration,
        adapters: CellularProductionAdapters,
        routeResolver: CellularChannelRouteResolver,
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
        clock: Clock = Clock.systemUTC(),
    ): CellularPttEngine {
        return CellularPttEngine(
            backendConfiguration = backend,
            productionAdapters = adapters,
            routeResolver = routeResolver,
            dispatcher = dispatcher,
            clock = clock,
        )
    }

    public fun ownerTest(
        backend: CellularBackendConfiguration,
        adapters: CellularProductionAdapters,
        routeResolver: CellularChannelRouteResolver,
        authorization: CellularOwnerTestExecutionGateV1,
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
        clock: Clock = Clock.systemUTC(),
    ): CellularPttEngine {
        return CellularPttEngine(
            backendConfiguration = backend,
            productionAdapters = adapters,
            routeResolver = routeResolver,
            dispatcher = dispatcher,
            clock = clock,
            executionContext = CellularExecutionContextV1.OwnerTest(authorization),
        )
    }
}
