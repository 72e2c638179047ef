/*
 * Passes an imported codeplug straight to the injected repository's importCodeplug, adding no
 * checks of its own.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.data.LocalRadioRepository

internal class AppViewModelPersistImportedCodeplug(
    private val repository: LocalRadioRepository,
) : suspend (Codeplug) -> Unit {
    override suspend fun invoke(it: Codeplug) = repository.importCodeplug(it)
}
