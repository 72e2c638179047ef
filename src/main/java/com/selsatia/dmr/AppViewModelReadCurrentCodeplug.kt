/*
 * Fetches the injected repository's codeplug snapshot on each call; a null result passes through
 * unchanged.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.data.LocalRadioRepository

internal class AppViewModelReadCurrentCodeplug(
    private val repository: LocalRadioRepository,
) : suspend () -> Codeplug? {
    override suspend fun invoke(): Codeplug? = repository.codeplugSnapshot()
}
