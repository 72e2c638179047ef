/*
 * Pairs the radio channel to restart on with whether privacy is restored automatically afterwards.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioChannel

internal data class Cj1ServiceRestartTarget(
    val channel: RadioChannel,
    val autoRestorePrivacy: Boolean,
)
