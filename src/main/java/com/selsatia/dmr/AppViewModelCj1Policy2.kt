/*
 * On any Throwable, emits a default-constructed runtime policy in place of the failed value.
 */
package com.selsatia.dmr

import kotlinx.coroutines.flow.FlowCollector

private class AppViewModelCj1Policy2 : suspend (FlowCollector<Cj1RuntimePolicy>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Cj1RuntimePolicy>, value: Throwable) =
        collector.emit(Cj1RuntimePolicy())
}
