/*
 * Gate result per transport: status text, detail text, and engine-path flag.
 */
package com.selsatia.dmr.feature.talkgroups

data class TransportGatePresentation(
    val status: String,
    val detail: String,
    val existingEnginePath: Boolean
)
