package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.core.model.RadioChannel

/**
 * Per-channel IDs and the channel lookup are suspend lambdas, resolved per call; the init block
 * rejects out-of-range settings when the object is built.
 */
data class Cj1RuntimeConfiguration(
    val localDmrId: suspend (RadioChannel) -> Int,
    val receiveGroupIds: suspend (RadioChannel) -> List<Int>,
    val transmitContactId: suspend (RadioChannel) -> Int,
    val channelResolver: suspend (channelPrompt: String) -> RadioChannel?,
    val embeddedVoicePathEnabled: Boolean = true,

    /**
     * Embedded-speaker volume used on digital channels, in the stock range 1..9.
     */
    val digitalChannelVolume: Int = 3,

    /**
     * Embedded-speaker volume used on analog channels, in the stock range 1..9.
     */
    val analogChannelVolume: Int = 1,

    /**
     * Output volumes for digital and analog channels, each in the range 1..9.
     */
    val digitalOutputVolume: Int = 4,
    val analogOutputVolume: Int = 5,

    /**
     * Microphone gain in the range 0..5.
     */
    val microphoneGain: Int = 3,

    /**
     * Lab value for a standalone microphone-gain command, kept separate from
     * [microphoneGain]. `null` means no standalone value; otherwise 0..5.
     */
    val standaloneMicrophoneGainCommandValue: Int? = null,

    /**
     * Lab option for the alternative direct-channel microphone transmit
     * sequence; disabled by default.
     */
    val useExactComJotDirectMicrophoneTxContract: Boolean = false,

    val channelProgrammingSettleMs: Long = 100L,

    /**
     * Delay before initialization starts; must not be negative.
     */
    val initializationDelayMs: Long = 5_000L,

    val receiveHangTimeMs: Long = 750L,
) {
    /**
     * Each failed check throws IllegalArgumentException, so an invalid configuration is never
     * constructed.
     */
    init {
        require(digitalChannelVolume in 1..9) { "CJ-1 digital embedded volume must be in the stock range 1..9." }
        require(analogChannelVolume in 1..9) { "CJ-1 analog embedded volume must be in the stock range 1..9." }
        require(digitalOutputVolume in 1..9) { "CJ-1 digital output volume must be in the stock range 1..9." }
        require(analogOutputVolume in 1..9) { "CJ-1 analog output volume must be in the stock range 1..9." }
        require(microphoneGain in 0..5) { "CJ-1 microphone gain must be in the current lab-candidate range 0..5." }
        // Null skips the range check; any non-null value must be within 0..5.
        require(standaloneMicrophoneGainCommandValue == null || standaloneMicrophoneGainCommandValue in 0..5) {
            "CJ-1 standalone microphone-gain lab value must be null or 0..5."
        }
        // Only a lower bound is enforced here, unlike the settle and hang times.
        require(initializationDelayMs >= 0L) { "CJ-1 initialization delay cannot be negative." }
        // Zero means no settle pause; 5,000 ms is the inclusive maximum.
        require(channelProgrammingSettleMs in 0L..5_000L) { "CJ-1 channel-programming settle time must be between 0 and 5,000 ms." }
        require(receiveHangTimeMs in 0L..60_000L) { "CJ-1 receive hang time must be between 0 and 60,000 milliseconds." }
    }
}
