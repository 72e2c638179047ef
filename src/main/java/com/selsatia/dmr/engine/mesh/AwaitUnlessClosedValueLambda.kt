/*
 * Suspending callable that returns the given value unchanged.
 */
package com.selsatia.dmr.engine.mesh

private class AwaitUnlessClosedValueLambda {
    suspend operator fun invoke(value: Any?): Any? = value
}
