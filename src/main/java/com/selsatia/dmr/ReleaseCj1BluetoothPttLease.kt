package com.selsatia.dmr

/**
 * Releases the Bluetooth PTT grant, then always drops the coordinator's Bluetooth source, so a
 * failed release still leaves no Bluetooth key held. The release failure is returned.
 */
internal suspend fun releaseCj1BluetoothPttLeaseForLifecycle(
    releaseGrant: suspend () -> Unit,
    releaseSource: () -> Unit,
): Result<Unit> {
    val result = runCatching { releaseGrant() }
    releaseSource()
    return result
}
