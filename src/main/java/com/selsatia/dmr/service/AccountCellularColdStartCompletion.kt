package com.selsatia.dmr.service

/** Result of delivering one cold-start completion to the service. */
internal enum class AccountCellularColdStartCompletion {
    PROMOTION_SUCCEEDED,
    PROMOTION_RETIRED,
    CANCELLATION_IGNORED,
    STALE_COMPLETION_IGNORED,
    SUCCESSOR_RETAINED,
}
