/*
 * Bundles readiness for the four features (direct, mesh, field relay and gateway) into one value.
 * The internal uniform factory gives all four the same state and a single reason code.
 */
package com.selsatia.dmr.engine.mesh

public data class MeshReadinessMatrix(
    public val direct: MeshFeatureReadiness,
    public val mesh: MeshFeatureReadiness,
    public val fieldRelay: MeshFeatureReadiness,
    public val gateway: MeshFeatureReadiness,
) {
    internal companion object {
        /**
         * For example, uniform(state, "X") builds four entries, each with its own one-element list
         * ["X"].
         */
        internal fun uniform(
            state: MeshFeatureReadinessState,
            code: String,
        ): MeshReadinessMatrix =
            MeshReadinessMatrix(
                MeshFeatureReadiness(MeshFeature.OFFLINE_DIRECT, state, listOf(code)),
                MeshFeatureReadiness(MeshFeature.OFFLINE_MESH, state, listOf(code)),
                MeshFeatureReadiness(MeshFeature.FIELD_RELAY, state, listOf(code)),
                MeshFeatureReadiness(MeshFeature.MESH_GATEWAY, state, listOf(code)),
            )
    }
}
