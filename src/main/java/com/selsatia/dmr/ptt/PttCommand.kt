/*
 * Messages queued to PttCoordinator's single command loop. Down carries the cancellation epoch
 * read at press time. The gateway and acknowledged Cancel variants carry a CompletableDeferred
 * that the loop completes after handling, so the sender can await the result.
 */
package com.selsatia.dmr.ptt

import kotlin.Result
import kotlin.Unit
import kotlinx.coroutines.CompletableDeferred

sealed interface PttCommand {
    data class Down(val source: PttSource, val cancellationEpoch: Long) : PttCommand
    data class Up(val source: PttSource) : PttCommand
    /**
     * A null acknowledgement means the sender does not wait for the cancel to finish.
     */
    data class Cancel(val reason: String, val acknowledgement: CompletableDeferred<Unit>? = null) : PttCommand
    data class RadioStopped(val reason: String, val timedOut: Boolean) : PttCommand
    data class PrepareGateway(val acknowledgement: CompletableDeferred<Result<Unit>>) : PttCommand
    data class ConfirmGateway(val acknowledgement: CompletableDeferred<Result<Unit>>) : PttCommand
    data class FinishGatewayRelease(val acknowledgement: CompletableDeferred<Result<Unit>>) : PttCommand
    data class BeginGatewayRelease(val acknowledgement: CompletableDeferred<Unit>) : PttCommand
}
