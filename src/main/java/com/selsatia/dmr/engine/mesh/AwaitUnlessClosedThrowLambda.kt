/*
 * Suspending callable that rethrows the given error and never returns.
 */
package com.selsatia.dmr.engine.mesh

private class AwaitUnlessClosedThrowLambda {
    suspend operator fun invoke(error: Throwable): Any? = throw error
}
