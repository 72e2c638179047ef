/*
 * Runs a blocking operation on a dispatcher and lets coroutine cancellation interrupt it by
 * cancelling the resource that the operation uses. openResource and operation run on the
 * dispatcher thread. The opened resource goes into a shared slot under a lock, so either the
 * cancellation handler or the worker's finally block takes it, and cancelResource runs at most
 * once for it. The result or failure is delivered only while the continuation is still active.
 */
package com.selsatia.dmr.cellular

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal suspend fun <R, T> runCancellableBlockingIoV1(
    openResource: () -> R,
    cancelResource: (R) -> Unit,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    operation: (R) -> T,
): T = suspendCancellableCoroutine { continuation ->
    val resourceLock = Any()
    // Holds the resource while cancellation can reach it; it is null before publishing and after
    // either side has taken it.
    var resource: R? = null
    fun cancelInstalledResource() {
        // Taking the resource and clearing the slot under the lock makes sure only one side gets
        // it.
        val resourceToCancel = synchronized(resourceLock) {
            val capturedResource = resource
            resource = null
            capturedResource
        }
        if (resourceToCancel != null) {
            runCatching { cancelResource(resourceToCancel) }
        }
    }

    // Registered before dispatch, so a cancellation that comes at any point is seen.
    continuation.invokeOnCancellation { cancelInstalledResource() }
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {
        // If the coroutine was cancelled before the task ran, nothing is opened.
        if (!continuation.isActive) return@Runnable
        var opened: R? = null
        var published = false
        try {
            opened = openResource()
            synchronized(resourceLock) {
                // If cancellation comes between opening and this check, the resource is never
                // published, and the finally block cancels it.
                if (continuation.isActive) {
                    resource = opened
                    published = true
                }
            }
            if (continuation.isActive) {
                val value = operation(opened)
                // After cancellation the caller has already resumed with CancellationException, so
                // the value is dropped.
                if (continuation.isActive) continuation.resume(value)
            }
        } catch (failure: Throwable) {
            if (continuation.isActive) continuation.resumeWithException(failure)
        } finally {
            // Release the resource here unless the cancellation handler already took it.
            val resourceToCancel = synchronized(resourceLock) {
                when {
                    // The resource is still in the slot after normal completion or failure, so the
                    // worker cancels it itself.
                    resource === opened -> {
                        val capturedResource = resource
                        resource = null
                        capturedResource
                    }
                    // The resource was opened but never published, so only this thread knows about
                    // it.
                    !published -> opened
                    else -> null
                }
            }
            if (resourceToCancel != null) {
                runCatching { cancelResource(resourceToCancel) }
            }
        }
    })
}
