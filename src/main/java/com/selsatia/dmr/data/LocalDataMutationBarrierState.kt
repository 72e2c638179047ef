/*
 * Enumerates the four states of the barrier on local data mutation.
 */
package com.selsatia.dmr.data

enum class LocalDataMutationBarrierState {
    OPEN,
    SEALED,
    DELETED,
    INITIALIZING,
}
