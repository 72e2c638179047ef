/*
 * Exposes, as an observable flag, whether a push-to-talk operation permit is currently active.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.flow.StateFlow

interface PttOperationPermit {
    val active: StateFlow<Boolean>
}
