/*
 * Immutable scan list record holding channel ids, two optional priority channel ids, and scan
 * timing settings.
 */
package com.selsatia.dmr.core.model

/**
 * Defaults are a 2000 ms hold, TIME resume mode, talkback on, and no priority channels.
 */
data class ScanList(
    val id: String,
    val name: String,
    val channelIds: List<String>,
    val priorityOneChannelId: String? = null,
    val priorityTwoChannelId: String? = null,
    val holdTimeMs: Long = 2_000L,
    val resumeMode: ResumeMode = ResumeMode.TIME,
    val talkbackEnabled: Boolean = true
)
