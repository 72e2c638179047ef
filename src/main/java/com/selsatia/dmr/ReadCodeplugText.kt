/*
 * Reads a whole document as UTF-8 text. A null stream raises IllegalStateException, and use closes
 * the stream after reading.
 */
package com.selsatia.dmr

import android.content.Context
import android.net.Uri

internal fun readCodeplugText(context: Context, uri: Uri): String {
    val stream = context.contentResolver.openInputStream(uri) ?: error("The selected file could not be opened.")
    return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
}
