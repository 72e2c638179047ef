/*
 * Returns the app view model's saveZone, bound to that instance, as a Zone-taking function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Zone

internal fun saveZoneRef(
    viewModel: AppViewModel
): (Zone) -> Unit = viewModel::saveZone
