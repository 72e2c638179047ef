/*
 * Single-method seam that writes a string value to a given path.
 */
package com.selsatia.dmr.radio.cj1

fun interface Cj1SysfsWriter {
    fun write(path: String, value: String)
}
