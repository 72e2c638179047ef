/*
 * Pairs an id with a suspending block to run on shutdown.
 */
package com.selsatia.dmr.data

data class LocalDataShutdownAction(
    val id: String,
    val run: suspend () -> Unit,
)
