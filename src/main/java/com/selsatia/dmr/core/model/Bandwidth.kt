/*
 * Names the two channel bandwidths: narrow 12.5 kHz or wide 25 kHz.
 */
package com.selsatia.dmr.core.model

enum class Bandwidth { NARROW_12_5_KHZ, WIDE_25_KHZ }
