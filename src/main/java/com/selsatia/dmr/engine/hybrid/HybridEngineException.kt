/*
 * Signals a hybrid engine failure; the code also serves as the message.
 */
package com.selsatia.dmr.engine.hybrid

class HybridEngineException(
    val code: String,
    cause: Throwable? = null,
) : IllegalStateException(code, cause)
