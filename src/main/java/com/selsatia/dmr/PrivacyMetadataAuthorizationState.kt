/*
 * The three phases of privacy metadata access, moved between by the controller.
 */
package com.selsatia.dmr

enum class PrivacyMetadataAuthorizationState {
    LOCKED,
    AUTHENTICATING,
    AUTHORIZED
}
