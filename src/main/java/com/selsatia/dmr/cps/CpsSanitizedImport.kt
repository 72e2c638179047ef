package com.selsatia.dmr.cps

import com.selsatia.dmr.core.model.Codeplug

/**
 * An imported codeplug together with the number of privacy assignments
 * removed and privacy metadata entries discarded while sanitizing it.
 */
internal data class CpsSanitizedImport(
    val codeplug: Codeplug,
    val privacyAssignmentsRemoved: Int,
    val privacyMetadataDiscarded: Int
)
