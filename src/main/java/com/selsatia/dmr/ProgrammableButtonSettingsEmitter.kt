/*
 * Gives a flow collector a default ProgrammableButtonSettings as a fallback after an error.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.ProgrammableButtonSettings

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun emitDefaultProgrammableButtonSettings(
    collector: FlowCollector<ProgrammableButtonSettings>,
    ignoredError: Throwable,
) {
    // The error is ignored and a default-constructed value is emitted in its place.
    collector.emit(ProgrammableButtonSettings())
}
