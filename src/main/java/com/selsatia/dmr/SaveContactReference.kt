/*
 * Exposes saveContact of the receiving AppViewModel as a bound suspending Contact-to-result
 * function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.EditorSaveResult

internal fun AppViewModel.saveContactReference(): suspend (Contact) -> EditorSaveResult = ::saveContact
