/*
 * When a Boolean flow fails, reports the radio lock as disabled and drops the error.
 */
package com.selsatia.dmr

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Boolean>.emitDisabledRadioLockOnFlowFailure(
    @Suppress("UNUSED_PARAMETER")
    throwable: Throwable,
) = emit(false)
