/*
 * Defines a command-and-response radio link that is opened, exchanges byte commands for byte
 * replies within a timeout, closes, and publishes whether it is open.
 */
package com.selsatia.dmr.radio.api

import kotlinx.coroutines.flow.StateFlow

interface RadioTransport {
    val isOpen: StateFlow<Boolean>

    suspend fun open(): Result<Unit>

    suspend fun transact(
        command: ByteArray,
        timeoutMs: Long = 1500L,
    ): Result<ByteArray>

    suspend fun close(): Result<Unit>
}
