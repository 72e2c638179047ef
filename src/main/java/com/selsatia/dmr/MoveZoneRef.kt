/*
 * Returns the app view model's moveZone, bound to that instance, taking a Zone and an Int.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Zone

internal fun moveZoneRef(
    viewModel: AppViewModel
): (Zone, Int) -> Unit = viewModel::moveZone
