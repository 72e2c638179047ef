package com.selsatia.dmr

import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Guard for metadata-derived writes.
 *
 * The gate starts suspended. Loading a policy opens it unless the policy is DISABLED.
 */
internal class MetadataPersistenceGate {
    /**
     * Starts false so no metadata write passes before a policy has loaded.
     */
    private val enabled = AtomicBoolean(false)

    fun isEnabled(): Boolean = enabled.get()

    fun updateFromLoadedPolicy(policy: MetadataRetentionPolicy) {
        enabled.set(policy != MetadataRetentionPolicy.DISABLED)
    }

    /**
     * Stays closed until the next policy load reopens it.
     */
    fun suspendWrites() = enabled.set(false)
}
