package com.selsatia.dmr.service

/** Cellular bootstrap command, with whether it dispatches a runtime action and permits null recovery. */
internal enum class AccountCellularBootstrapCommand(
    val dispatchesRuntimeAction: Boolean,
    val permitsNullRecovery: Boolean,
) {
    /**
     * Only NONE dispatches a runtime action or permits null recovery; ACQUIRE and RELEASE do
     * neither.
     */
    ACQUIRE(dispatchesRuntimeAction = false, permitsNullRecovery = false),
    RELEASE(dispatchesRuntimeAction = false, permitsNullRecovery = false),
    NONE(dispatchesRuntimeAction = true, permitsNullRecovery = true),
}
