/*
 * Bundles RX group lists, scan lists and privacy profiles into one SupportingCodeplugContent
 * value.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.PrivacyProfile
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList

internal suspend fun supportingCodeplugContent(
    rxGroupLists: List<RxGroupList>,
    scanLists: List<ScanList>,
    privacyProfiles: List<PrivacyProfile>,
): SupportingCodeplugContent {
    // Each list is handed over as given, with no filtering, sorting or merging in this function.
    return SupportingCodeplugContent(
        rxGroupLists = rxGroupLists,
        scanLists = scanLists,
        privacyProfiles = privacyProfiles,
    )
}
