/*
 * An IllegalStateException whose message is the failure code, with a flag that permits direct
 * fallback.
 */
package com.selsatia.dmr.engine.mesh

class RealMeshBearerException(
    val code: String,
    val directFallbackPermitted: Boolean = false,
    cause: Throwable? = null,
) : IllegalStateException(code, cause)
