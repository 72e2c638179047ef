package com.selsatia.dmr

import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.EditorSaveResult

/** Persists a contact and returns the editor save result. */
fun contactSaveFunction(viewModel: AppViewModel): suspend (Contact) -> EditorSaveResult =
    viewModel::saveContact
