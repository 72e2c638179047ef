/*
 * Returns the app view model's selectZone, bound to that instance, as a String-taking function.
 */
package com.selsatia.dmr

internal fun selectZoneRef(
    viewModel: AppViewModel
): (String) -> Unit = viewModel::selectZone
