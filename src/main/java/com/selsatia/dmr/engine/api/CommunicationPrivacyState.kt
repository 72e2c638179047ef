package com.selsatia.dmr.engine.api

/** No encryption or cryptography is implemented here. */
enum class CommunicationPrivacyState {
    /**
     * CommunicationState defaults to CLEAR. These values only label a state.
     */
    CLEAR, ENCRYPTED_VERIFIED, ENCRYPTED_UNVERIFIED, BLOCKED
}
