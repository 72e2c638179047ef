/*
 * Disconnects the cellular PTT engine and rethrows any failure its Result reports.
 */
package com.selsatia.dmr

suspend fun AppViewModel.disconnectCellularPttEngine() {
    cellularPttEngine.disconnect().getOrThrow()
}
