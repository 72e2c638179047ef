/*
 * Defines two alternative responses to a hybrid authorization failure as plain values.
 */
package com.selsatia.dmr.engine.hybrid

enum class HybridAuthorizationFailurePolicy {
    RETURN_TO_CJ1_RF,
    DISCONNECT_SELECTED_ADD_ON,
}
