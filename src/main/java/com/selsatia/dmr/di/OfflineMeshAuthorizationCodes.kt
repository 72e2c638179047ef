/*
 * String status codes for offline mesh authorization outcomes.
 */
package com.selsatia.dmr.di

/** Offline Mesh authorization status codes. */
object OfflineMeshAuthorizationCodes {
    /**
     * Unlike the others, this value has no MESH_ prefix and equals its constant name.
     */
    const val CJ1_RF_UNAVAILABLE_ON_THIS_DEVICE: String =
        "CJ1_RF_UNAVAILABLE_ON_THIS_DEVICE"
    /**
     * From here on, each value adds a MESH_ prefix that the constant name leaves out.
     */
    const val CURRENT_AUTHORIZATION_REQUIRED: String = "MESH_CURRENT_AUTHORIZATION_REQUIRED"
    const val EXACT_AUTHORIZATION_CURRENT: String = "MESH_EXACT_AUTHORIZATION_CURRENT"
    const val AUTHORIZATION_CONTEXT_CHANGED: String = "MESH_AUTHORIZATION_CONTEXT_CHANGED"
    const val PROFILE_MISMATCH: String = "MESH_AUTHORIZATION_PROFILE_MISMATCH"
    const val TRANSPORT_MISMATCH: String = "MESH_AUTHORIZATION_TRANSPORT_MISMATCH"
}
