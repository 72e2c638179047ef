/*
 * Handshake failure whose message is its code, with an optional cause.
 */
package com.selsatia.dmr.engine.mesh

class MeshSessionHandshakeException(val code: String, cause: Throwable? = null) :
  IllegalStateException(code, cause)
