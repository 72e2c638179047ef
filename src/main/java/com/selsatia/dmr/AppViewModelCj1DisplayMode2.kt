/*
 * Recovers from any upstream Throwable by emitting NIGHT display mode; the exception itself is
 * never inspected.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Cj1DisplayMode
import kotlinx.coroutines.flow.FlowCollector

private class AppViewModelCj1DisplayMode2 : suspend (FlowCollector<Cj1DisplayMode>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Cj1DisplayMode>, value: Throwable) =
        collector.emit(Cj1DisplayMode.NIGHT)
}
