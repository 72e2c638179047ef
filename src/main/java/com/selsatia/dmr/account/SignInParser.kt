package com.selsatia.dmr.account

/**
 * Turns response bytes into an authentication result through the codec's parseAuthentication.
 */
private class SignInParser(private val codec: AccountJsonCodec) : (ByteArray) -> AccountAuthenticationResult {
    override fun invoke(body: ByteArray): AccountAuthenticationResult = codec.parseAuthentication(body)
}
