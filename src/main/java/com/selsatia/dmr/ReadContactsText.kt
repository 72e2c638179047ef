/*
 * Reads a whole contacts document as UTF-8 text and closes it afterward. A null stream throws
 * IllegalStateException with a contact-specific message.
 */
package com.selsatia.dmr

import android.content.Context
import android.net.Uri

internal fun readContactsText(
    context: Context,
    uri: Uri
): String {
    val stream = context.contentResolver.openInputStream(uri)
        ?: error("The selected contact file could not be opened.")
    return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
}
