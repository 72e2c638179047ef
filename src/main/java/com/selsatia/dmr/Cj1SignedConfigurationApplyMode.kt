/*
 * Chooses between applying a signed configuration with a backup and redispatching one already
 * applied.
 */
package com.selsatia.dmr

internal enum class Cj1SignedConfigurationApplyMode {
    APPLY_WITH_BACKUP,
    REDISPATCH_ALREADY_APPLIED,
}
