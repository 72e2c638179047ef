/*
 * Writes CSV text to a content URI in truncate mode, throwing when no output stream opens.
 */
package com.selsatia.dmr

import android.content.Context
import android.net.Uri

internal fun writeContactsCsv(context: Context, uri: Uri, csv: String) {
    context.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use { it.write(csv) }
        ?: error("The contact destination could not be opened.")
}
