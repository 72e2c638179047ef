/*
 * Reads a chosen codeplug file as text on the IO dispatcher, then passes the text to
 * prepareCodeplugImport or any read error to failCodeplugImport.
 */
package com.selsatia.dmr

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importCodeplugFromUri(viewModel: AppViewModel, context: Context, uri: Uri) {
    runCatching { withContext(Dispatchers.IO) { readCodeplugText(context, uri) } }
        .onSuccess(viewModel::prepareCodeplugImport)
        .onFailure(viewModel::failCodeplugImport)
}
