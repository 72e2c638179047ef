package com.selsatia.dmr.engine.cj1

import com.selsatia.dmr.core.model.ScanList

/**
 * Resolves a [ScanList] by scan-list id.
 */
interface ScanListResolver {
    /**
     * Null when no scan list has the id.
     */
    suspend fun resolve(scanListId: String): ScanList?
}
