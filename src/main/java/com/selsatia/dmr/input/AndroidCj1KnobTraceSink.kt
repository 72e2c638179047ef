/*
 * Forwards knob tracing to Android's platform tracing on API level Q and above while tracing is
 * enabled. A concurrent set of open name-and-cookie pairs ensures each pair begins once and ends
 * only if this object opened it.
 */
package com.selsatia.dmr.input

import android.os.Build
import android.os.Trace
import java.util.concurrent.ConcurrentHashMap

object AndroidCj1KnobTraceSink : Cj1KnobTraceSink {
    private data class AsyncSection(
        val name: String,
        val cookie: Int,
    )

    private val openedSections = ConcurrentHashMap.newKeySet<AsyncSection>()

    override fun isEnabled(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Trace.isEnabled()
    }

    override fun beginAsync(name: String, cookie: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !Trace.isEnabled()) return
        val section = AsyncSection(name = name, cookie = cookie)
        if (openedSections.add(section)) {
            Trace.beginAsyncSection(name, cookie)
        }
    }

    override fun endAsync(name: String, cookie: Int) {
        val section = AsyncSection(name = name, cookie = cookie)
        // End is not gated on Trace.isEnabled, so a section opened before tracing stopped is still
        // removed and closed.
        if (openedSections.remove(section) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Trace.endAsyncSection(name, cookie)
        }
    }

    override fun instant(name: String) {
        if (!isEnabled()) return
        Trace.beginSection(name)
        Trace.endSection()
    }
}
