package com.selsatia.dmr

/**
 * Evaluated afresh on every call, never cached.
 */
private class Cj1BackgroundPttAudioArmPredicate(
    private val model: AppViewModel,
    private val serviceReceipt: Long,
) {
    suspend operator fun invoke(armed: Boolean): Boolean {
        // The emitted value is ignored; the PTT operation's service receipt decides.
        return model.serviceStatus.acceptsBackgroundPttAudio(serviceReceipt)
    }
}
