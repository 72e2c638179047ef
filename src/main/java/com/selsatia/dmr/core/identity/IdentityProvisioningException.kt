package com.selsatia.dmr.core.identity

/** Generic identity failure with no certificate, proof, or key material. */
class IdentityProvisioningException internal constructor(
    val code: String,
    cause: Throwable? = null,
) : IllegalStateException(code, cause)
