/*
 * Pairs the scan lists to upsert with the ids of scan lists to delete.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.ScanList

data class ScanListMembershipPlan(
    val upserts: List<ScanList>,
    val deleteIds: Set<String>,
)
