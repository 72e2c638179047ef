/*
 * Launches a suspend block on the IO dispatcher in the receiver scope and returns its Job so
 * callers can cancel or join it.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchIo(block: suspend () -> Unit): Job =
    launch(Dispatchers.IO) { block() }
