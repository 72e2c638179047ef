package com.selsatia.dmr

import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.RadioState

/** The local codeplug may be replaced only while the radio service is stopped and no link is live or pending. */
fun codeplugReplacementAllowed(state: RadioState, serviceRunning: Boolean): Boolean =
    !serviceRunning &&
        (state.connection == ConnectionState.DISCONNECTED || state.connection == ConnectionState.FAULT)
