/*
 * Holds the id of a failed shutdown action and its exception.
 */
package com.selsatia.dmr.data

data class LocalDataShutdownActionFailure(
    val id: String,
    val cause: Exception,
)
