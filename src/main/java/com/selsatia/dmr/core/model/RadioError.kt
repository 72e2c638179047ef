/*
 * Describes a radio error by code and message, with a recoverable flag.
 */
package com.selsatia.dmr.core.model

data class RadioError(
    val code: String,
    val message: String,
    val recoverable: Boolean,
)
