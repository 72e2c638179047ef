/*
 * Holds an emergency request that checks its four string ids with isCanonicalUuid when it is
 * built, and throws if any check fails.
 */
package com.selsatia.dmr.feature.cellular

import com.selsatia.dmr.account.isCanonicalUuid

public data class OperationsEmergencyRequest(
    public val organizationId: String,
    public val talkgroupId: String,
    public val authorizationLeaseId: String,
    public val clientRequestId: String,
    public val priority: OperationsPriority,
) {
    init {
        // Priority is not checked; copy() also runs this check, because it calls the constructor.
        listOf(organizationId, talkgroupId, authorizationLeaseId, clientRequestId)
            .forEach(::requireCanonicalUuid)
    }
}

private fun requireCanonicalUuid(value: String) {
    // require throws IllegalArgumentException with the OPERATIONS_ID_INVALID message, which stops
    // at the first id that fails.
    require(isCanonicalUuid(value)) { "OPERATIONS_ID_INVALID" }
}
