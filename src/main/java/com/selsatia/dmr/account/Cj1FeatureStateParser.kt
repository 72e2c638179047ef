package com.selsatia.dmr.account

/**
 * Maps response bytes to a Cj1FeatureState by calling parseCj1FeatureStateResponse on the codec.
 */
private class Cj1FeatureStateParser(private val codec: AccountJsonCodec) : (ByteArray) -> Cj1FeatureState {
    override fun invoke(body: ByteArray): Cj1FeatureState = codec.parseCj1FeatureStateResponse(body)
}
