package com.selsatia.dmr.core.identity

/** CLAIMED: first use; EXACT_RETRY: the same claim again; CONFLICT: the nonce was used otherwise. */
enum class SignedConfigurationReplayClaimResult { CLAIMED, EXACT_RETRY, CONFLICT }
