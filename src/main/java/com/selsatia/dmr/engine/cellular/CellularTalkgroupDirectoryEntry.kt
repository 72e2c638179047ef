package com.selsatia.dmr.engine.cellular

/** One talkgroup of the cellular talkgroup directory. */
data class CellularTalkgroupDirectoryEntry(
    val networkId: String,
    val talkgroupId: Int,
    val name: String,
    val description: String,
    val ownerRadioId: Int,
    val maximumPriority: Int,
    val emergencyEnabled: Boolean,
    val maximumLeaseMs: Long,
    val maximumCallDurationMs: Long,
    val hangTimeMs: Long,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val access: CellularTalkgroupDirectoryAccess,
    val routableInCurrentSession: Boolean,
)
