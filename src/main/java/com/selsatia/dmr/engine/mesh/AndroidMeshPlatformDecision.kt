/*
 * Holds the policy's outcome; ready is true only when a link kind was selected.
 */
package com.selsatia.dmr.engine.mesh

public data class AndroidMeshPlatformDecision(
    public val selectedKind: AndroidMeshLinkKind?,
    public val diagnosticCode: String,
    public val missingRuntimePermissions: Set<String> = emptySet(),
) {
    public val ready: Boolean get() = selectedKind != null
}
