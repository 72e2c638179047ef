/*
 * Exposes saveRxGroup of the receiving AppViewModel as a bound suspending RxGroupList-to-result
 * function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.RxGroupList

internal fun AppViewModel.saveRxGroupReference(): suspend (RxGroupList) -> EditorSaveResult = ::saveRxGroup
