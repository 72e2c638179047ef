/*
 * Moves codeplug import decoding onto the Default dispatcher and returns its parsed result; an
 * exception from decoding is rethrown to the suspended caller.
 */
package com.selsatia.dmr

import com.selsatia.dmr.data.CodeplugJsonCodec
import com.selsatia.dmr.data.ParsedCodeplugImport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodes imported codeplug JSON off the main thread.
internal class AppViewModelDecodeImportedCodeplug : suspend (String) -> ParsedCodeplugImport {
    override suspend fun invoke(it: String): ParsedCodeplugImport =
        withContext(Dispatchers.Default) { CodeplugJsonCodec.decodeForImport(it) }
}
