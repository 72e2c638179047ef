/*
 * Tells whether a channel apply request came from the knob or from a direct selection.
 */
package com.selsatia.dmr.core.model

enum class Cj1ChannelApplySource { KNOB, DIRECT }
