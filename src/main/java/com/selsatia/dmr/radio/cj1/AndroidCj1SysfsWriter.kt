/*
 * Writes a one-character control value to a given sysfs path, rejecting anything other than "0",
 * "1" or "4" before the file is opened.
 */
package com.selsatia.dmr.radio.cj1

import java.io.FileOutputStream

internal object AndroidCj1SysfsWriter : Cj1SysfsWriter {

    override fun write(
        path: String,
        value: String,
    ) {
        require(value == "0" || value == "1" || value == "4") {
            "CJ-1 module control value is not allowed."
        }
        FileOutputStream(path, false).use { output ->
            output.write(value.single().code)
            output.flush()
        }
    }
}
