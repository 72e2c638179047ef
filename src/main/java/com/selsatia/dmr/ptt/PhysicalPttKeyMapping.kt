/*
 * Identifies a trigger by key code plus trimmed device descriptor. create returns null for a null
 * or blank descriptor, so no mapping exists without a descriptor.
 */
package com.selsatia.dmr.ptt

/** Complete system-key identity for one configured physical PTT trigger. */
data class PhysicalPttKeyMapping private constructor(
    val keyCode: Int,
    val inputDeviceDescriptor: String,
) {
    companion object {
        fun create(keyCode: Int, inputDeviceDescriptor: String?): PhysicalPttKeyMapping? =
            inputDeviceDescriptor
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { PhysicalPttKeyMapping(keyCode, it) }
    }
}
