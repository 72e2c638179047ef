/*
 * Holds the state of one switch from a previous communication engine to a target engine, keyed by
 * a token.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred

/**
 * executionStarted can be claimed once via compareAndSet, and completion is a deferred that can be
 * awaited until the switch ends.
 */
internal data class Transition(
    val token: Long,
    val previous: CommunicationEngine,
    val target: CommunicationEngine,
    val channelId: String?,
    val allowUnavailableRf: Boolean,
    var authorizationContextId: String?,
    var cancelled: Boolean = false,
    val executionStarted: AtomicBoolean = AtomicBoolean(false),
    val completion: CompletableDeferred<Unit> = CompletableDeferred(),
)
