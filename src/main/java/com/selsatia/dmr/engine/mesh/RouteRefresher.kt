/*
 * Refreshes the session's route and stores the result in a shared Ref holder that the caller reads
 * afterwards.
 */
package com.selsatia.dmr.engine.mesh

import kotlin.jvm.internal.Ref

internal class RouteRefresher(
    private val refreshedRoute: Ref.ObjectRef<MeshRouteAdvertisement>,
    private val session: ProductionAndroidMeshLinkSession,
) : suspend () -> Unit {
    override suspend fun invoke() {
        refreshedRoute.element = session.refreshRoute()
    }
}
