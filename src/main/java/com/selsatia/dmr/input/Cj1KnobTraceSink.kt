/*
 * Receives async span begins and ends and instant events by name.
 */
package com.selsatia.dmr.input

/** Minimal tracing surface. */
interface Cj1KnobTraceSink {
    fun isEnabled(): Boolean

    fun beginAsync(name: String, cookie: Int)

    fun endAsync(name: String, cookie: Int)

    fun instant(name: String)
}
