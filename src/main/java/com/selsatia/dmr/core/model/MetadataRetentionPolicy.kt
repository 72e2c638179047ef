package com.selsatia.dmr.core.model

/** Metadata retention windows in days; DISABLED has no retention period. */
enum class MetadataRetentionPolicy(val retentionDays: Long?) {
    /**
     * retentionDays is null only for DISABLED; the other values count whole days.
     */
    DISABLED(null),
    SEVEN_DAYS(7),
    THIRTY_DAYS(30),
    NINETY_DAYS(90),
}
