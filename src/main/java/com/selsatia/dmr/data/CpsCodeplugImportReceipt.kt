/*
 * Pairs an optional baseline codeplug with the codeplug expected to be persisted.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.Codeplug

data class CpsCodeplugImportReceipt(
    val baseline: Codeplug?,
    val expectedPersisted: Codeplug,
)
