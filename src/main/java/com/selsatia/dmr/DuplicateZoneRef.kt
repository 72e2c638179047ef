/*
 * Returns the app view model's duplicateZone, bound to that instance, as a Zone-taking function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Zone

internal fun duplicateZoneRef(
    viewModel: AppViewModel
): (Zone) -> Unit = viewModel::duplicateZone
