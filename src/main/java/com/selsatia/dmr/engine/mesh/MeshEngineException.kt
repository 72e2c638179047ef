/*
 * An exception whose message is its code string, with an optional cause.
 */
package com.selsatia.dmr.engine.mesh

internal class MeshEngineException(
  val code: String,
  cause: Throwable? = null,
) : IllegalStateException(code, cause)
