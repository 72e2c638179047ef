/*
 * Creates OfflineMeshEngine instances. unconfigured passes a null configuration with mode and role
 * defaulting to DIRECT and USER, while production passes a configuration that has already been
 * validated.
 */
package com.selsatia.dmr.engine.mesh

object OfflineMeshEngineFactory {
    fun unconfigured(
        mode: OfflineMeshMode = OfflineMeshMode.DIRECT,
        nodeRole: MeshNodeRole = MeshNodeRole.USER,
    ): OfflineMeshEngine = OfflineMeshEngine(
        configuration = null,
        unconfiguredMode = mode,
        unconfiguredRole = nodeRole,
    )

    fun production(configuration: OfflineMeshConfiguration): OfflineMeshEngine =
        OfflineMeshEngine(configuration = configuration)
}
