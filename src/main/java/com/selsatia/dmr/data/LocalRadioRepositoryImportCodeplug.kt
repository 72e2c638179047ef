/*
 * Runs a codeplug through the import policy's sanitize step before the non-secret import.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.Codeplug

internal suspend fun LocalRadioRepository.importSanitizedCodeplug(codeplug: Codeplug) {
    importNonSecretCodeplug(CodeplugImportPolicy.sanitize(codeplug))
}
