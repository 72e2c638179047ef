/*
 * Pairs a parsed codeplug with a count of removed incoming privacy assignments, defaulting to
 * zero.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.Codeplug

data class ParsedCodeplugImport(
    val codeplug: Codeplug,
    val incomingPrivacyAssignmentsRemoved: Int = 0,
)
