/*
 * Internal immutable snapshot of live scan state: an active flag plus title, detail and activity
 * text.
 */
package com.selsatia.dmr.feature.scan

internal data class ScanLivePresentation(
    val active: Boolean,
    val title: String,
    val detail: String,
    val activity: String
)
