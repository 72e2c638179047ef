/*
 * An exception type that carries a denial code as its message.
 */
package com.selsatia.dmr.engine.hybrid

internal class TransportAuthorizationDeniedMarker(code: String) : IllegalStateException(code)
