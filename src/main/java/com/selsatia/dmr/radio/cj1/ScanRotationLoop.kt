package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.core.model.ScanList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.runScanRotation(
    controller: Cj1RadioController,
    scanRotation: List<String>,
    scanList: ScanList,
) {
    // Counts applied channels; the live list is filtered again on every pass.
    var index = 0
    while (isActive) {
        // A nuisance-deleted channel is skipped.
        val live = scanRotation.filterNot { it in controller.nuisanceChannelIds }
        if (live.isEmpty()) {
            controller.stopScanAfterFailure(
                "Every channel in '${scanList.name}' is nuisance-deleted. Stop and restart the scan to restore them.",
            )
            return
        }
        // Modulo keeps the index in range as the live list shrinks, e.g. index 5 over 3 live
        // channels picks the third.
        val channelId = live[index % live.size]
        val channel = controller.runtime.channelResolver(channelId)
            ?: run {
                controller.stopScanAfterFailure("A channel in '${scanList.name}' was deleted.")
                return
            }
        val applied = controller.tryApplyScanChannelSerialized(channel)
        if (applied.isFailure) {
            // A channel that cannot be applied stops the scan.
            controller.stopScanAfterFailure(
                "Could not apply scan channel '${channel.name}': ${applied.exceptionOrNull()?.message.orEmpty()}",
            )
            return
        }
        // The rotation advances only when the apply step reports true.
        if (applied.getOrThrow()) index++
        // Dwell for the hold time, or until the scan wakeup is signalled.
        withTimeoutOrNull(scanList.holdTimeMs.coerceAtLeast(250L)) { controller.awaitScanWakeup() }
    }
}
