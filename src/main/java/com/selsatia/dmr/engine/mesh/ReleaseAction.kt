/*
 * The outcome of a release, an optional error code and optional floor cleanup, both null by
 * default.
 */
package com.selsatia.dmr.engine.mesh

internal data class ReleaseAction(
    val errorCode: String? = null,
    val cleanup: FloorCleanup? = null,
)
