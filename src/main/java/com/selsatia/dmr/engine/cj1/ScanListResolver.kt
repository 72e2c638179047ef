package com.selsatia.dmr.engine.cj1

import com.selsatia.dmr.core.model.ScanList

/**
 * Resolves a [ScanList] by scan-list id.
 */
interface ScanListResolver {
    /**
     * The return type is non-null, so an unknown id can only surface as a thrown exception.
     */
    suspend fun resolve(scanListId: String): ScanList
}
