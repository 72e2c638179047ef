package com.selsatia.dmr.engine.cj1

/**
 * Engine-operation failure carrying a [code], which is also used as the exception message.
 */
internal class EngineOperationException(
    val code: String,
    cause: Throwable? = null
) : IllegalStateException(code, cause)
