package com.selsatia.dmr

import com.selsatia.dmr.core.model.Contact

/** Toggles contact favorite state. */
fun contactFavoriteToggle(viewModel: AppViewModel): (Contact) -> Unit =
    viewModel::toggleContactFavorite
