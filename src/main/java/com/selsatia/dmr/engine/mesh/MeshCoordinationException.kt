/*
 * Signals coordination failures; the code string doubles as the exception message.
 */
package com.selsatia.dmr.engine.mesh

class MeshCoordinationException(
    val code: String,
    cause: Throwable? = null,
) : IllegalStateException(code, cause)
