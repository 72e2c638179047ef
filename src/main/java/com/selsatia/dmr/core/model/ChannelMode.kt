/*
 * Chooses between direct operation and operation through a repeater.
 */
package com.selsatia.dmr.core.model

enum class ChannelMode { DIRECT, REPEATER }
