/*
 * Writes JSON text to a content URI in truncate mode, throwing when no output stream opens.
 */
package com.selsatia.dmr

import android.content.Context
import android.net.Uri

internal fun writeDiagnosticsJson(context: Context, uri: Uri, json: String) {
    context.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use { it.write(json) }
        ?: error("The destination could not be opened.")
}
