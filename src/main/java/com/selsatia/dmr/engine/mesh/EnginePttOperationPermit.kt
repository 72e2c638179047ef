/*
 * Holds a one-way permit flag for push-to-talk operations: it starts true, and only revoke, which
 * sets it false, changes it.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class EnginePttOperationPermit : PttOperationPermit {
    private val _active = MutableStateFlow(true)

    override val active: StateFlow<Boolean> = _active.asStateFlow()

    fun revoke() {
        _active.value = false
    }
}
