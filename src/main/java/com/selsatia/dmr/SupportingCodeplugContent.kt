package com.selsatia.dmr

import com.selsatia.dmr.core.model.PrivacyProfile
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList

/** The codeplug lists beside the primary content: RX groups, scan lists and privacy profiles. */
internal data class SupportingCodeplugContent(
    val rxGroupLists: List<RxGroupList>,
    val scanLists: List<ScanList>,
    val privacyProfiles: List<PrivacyProfile>,
)
