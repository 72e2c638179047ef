/*
 * Starts a scan by the list's id and rethrows any engine failure.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.ScanList

internal suspend fun AppViewModel.startScanRequest(scanList: ScanList) {
        communicationEngine.startScan(scanList.id).getOrThrow()
    }
