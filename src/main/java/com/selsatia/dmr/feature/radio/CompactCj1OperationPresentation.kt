/*
 * Pairs an operation's display label with the tone that classifies it.
 */
package com.selsatia.dmr.feature.radio

data class CompactCj1OperationPresentation(
    val label: String,
    val tone: CompactCj1OperationTone
)
