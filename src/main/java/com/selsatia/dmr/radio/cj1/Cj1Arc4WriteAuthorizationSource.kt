package com.selsatia.dmr.radio.cj1

/**
 * Override isArc4DisableAuthorized to allow disabling while writes stay refused.
 */
interface Cj1Arc4WriteAuthorizationSource {
    /**
     * Whether ARC4 writes are currently authorized.
     */
    fun isArc4WriteAuthorized(): Boolean

    /**
     * Whether disabling ARC4 is authorized; defaults to the write authorization.
     */
    fun isArc4DisableAuthorized(): Boolean = isArc4WriteAuthorized()
}
