package com.selsatia.dmr.core.model

/** Noise reduction strength levels. */
enum class NoiseReductionLevel { OFF, LIGHT, STANDARD, STRONG }
