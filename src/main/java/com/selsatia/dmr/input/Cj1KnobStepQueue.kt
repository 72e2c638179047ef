package com.selsatia.dmr.input

import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicLong

/**
 * Unbounded queue of knob steps. The generation is sampled when a step is
 * enqueued and checked again when a consumer takes ownership of it. A later
 * [invalidateAndDrain] therefore marks all earlier steps as stale.
 */
internal class Cj1KnobStepQueue {
    private val currentGeneration = AtomicLong(0L)
    /**
     * With unlimited capacity, trySend fails only if the channel is closed.
     */
    private val queuedSteps = Channel<Cj1QueuedKnobStep>(capacity = Channel.UNLIMITED)

    /**
     * Queues a step without suspending; returns false if the step was not accepted.
     */
    fun enqueue(
        direction: Cj1TopKnobDirection,
        requestId: Long = 0L,
    ): Boolean {
        // A step sampled just before invalidateAndDrain can still be sent after the drain. It then
        // carries the old generation, so consumers must check isCurrent.
        val generation = currentGeneration.get()
        return queuedSteps.trySend(
            Cj1QueuedKnobStep(direction, generation, requestId),
        ).isSuccess
    }

    suspend fun next(): Cj1QueuedKnobStep {
        return queuedSteps.receive()
    }

    fun isCurrent(step: Cj1QueuedKnobStep): Boolean = step.generation == currentGeneration.get()

    fun invalidateAndDrain() {
        // Bump the generation first, so steps sent during the drain are already stale.
        currentGeneration.incrementAndGet()
        while (queuedSteps.tryReceive().isSuccess) {
            // Discard every queued step from the previous generation.
        }
    }

    internal fun tryReceiveForTest(): Cj1QueuedKnobStep? = queuedSteps.tryReceive().getOrNull()
}
