package com.selsatia.dmr.account

/**
 * Maps response bytes to an authentication result via the same parseAuthentication call.
 */
private class SignUpParser(private val codec: AccountJsonCodec) : (ByteArray) -> AccountAuthenticationResult {
    override fun invoke(body: ByteArray): AccountAuthenticationResult = codec.parseAuthentication(body)
}
