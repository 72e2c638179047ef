/*
 * Resumes a paused scan after a delay by polling every 50 ms under the controller's action mutex.
 * Once the radio is idle, no receive hang is running and the channel is quiet, it sets the state
 * to SCANNING and wakes the scan rotation. It stops early if the scan list changed, the scan job
 * ended or scanning already resumed.
 */
package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.core.model.OperationState
import com.selsatia.dmr.core.model.ScanList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

internal suspend fun CoroutineScope.runScanResume(
    controller: Cj1RadioController,
    resumeDelayMs: Long,
    scanList: ScanList,
) {
    // A delay of 90000 ms is cut to 60000, and a negative delay runs at once.
    delay(resumeDelayMs.coerceIn(0L, 60_000L))
    while (true) {
        if (!isActive) return
        val done = controller.actionMutex.withLock {
            val op = controller.mutableState.value.operation
            val keep = controller.currentScanList?.id == scanList.id &&
                controller.scanJob?.isActive == true &&
                op != OperationState.SCANNING
            if (!keep) return@withLock true
            if (op == OperationState.IDLE &&
                controller.receiveHangJob?.isActive != true &&
                !controller.mutableState.value.channelBusy
            ) {
                controller.mutableState.value =
                    controller.mutableState.value.copy(operation = OperationState.SCANNING)
                // trySend never suspends while the lock is held; if the channel cannot take the
                // value, no wakeup is delivered.
                controller.scanWakeup.trySend(Unit)
                return@withLock true
            }
            // Keep polling while the radio is idle, receiving or transmitting.
            op != OperationState.IDLE && op != OperationState.RECEIVING && op != OperationState.TRANSMITTING
        }
        if (done) return
        delay(50L)
    }
}
