/*
 * Binds each cellular client state emission to the current authorization, stores the binding in
 * the engine, reschedules talker expiry from it and reprojects media status.
 */
package com.selsatia.dmr.account

internal suspend fun collectCellularClientState(
    engine: AccountCellularPttEngineV1,
    source: AccountCellularLiveStateSource,
) {
    source.cellularClientState.collect { state ->
        val binding =
            engine.bindAuthoritativeLiveState(
                engine.account.cellularAuthorization.value,
                state,
            )
        engine.authoritativeLiveState.set(binding)
        engine.scheduleAuthoritativeTalkerExpiry(binding?.liveState?.currentTalker?.expiresAt)
        engine.projectMediaStatus(engine.media.status.value)
    }
}
