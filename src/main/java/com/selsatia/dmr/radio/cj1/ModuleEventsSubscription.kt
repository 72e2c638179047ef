/*
 * Passes each module event from the source to handleModuleEvent, in order.
 */
package com.selsatia.dmr.radio.cj1

internal suspend fun Cj1RadioController.subscribeModuleEvents(
    eventSource: Cj1ModuleEventSource,
) {
    eventSource.moduleEvents.collect(::handleModuleEvent)
}
