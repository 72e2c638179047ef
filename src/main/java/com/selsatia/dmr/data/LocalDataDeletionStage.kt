package com.selsatia.dmr.data

/** Ordered stages of local-data deletion, used in failure reporting. */
enum class LocalDataDeletionStage {
    /**
     * The first four names match the runtime shutdown stages.
     */
    FORCE_UNKEY,
    STOP_ADDONS,
    DRAIN_MUTATIONS,
    STOP_RADIO,
    DELETE_SECURITY_DATA,
    CLEAR_PREFERENCES,
    CLEAR_DATABASE,
    VERIFY_DELETION,
    RESET_RUNTIME,
}
