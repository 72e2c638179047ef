/*
 * Pairs an optional request's id with a state string; a null request gives a null id.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Cj1ChannelApplyRequest

internal suspend fun pairRequestIdWithState(
    request: Cj1ChannelApplyRequest?,
    state: String?,
): Pair<Long?, String?> = (request?.requestId to state)
