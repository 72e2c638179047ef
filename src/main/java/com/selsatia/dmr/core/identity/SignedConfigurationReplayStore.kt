package com.selsatia.dmr.core.identity

/** Remembers claimed signed-configuration nonces until they expire. */
interface SignedConfigurationReplayStore {
    suspend fun claim(claim: SignedConfigurationReplayClaim): SignedConfigurationReplayClaimResult
}
