package com.selsatia.dmr

/**
 * A fun interface, so callers can pass a lambda that returns the digest bytes.
 */
fun interface OwnerTestCj1Arc4DeviceBindingDigestProvider {
    /** Returns the SHA-256 digest of the device binding, or null when it cannot be read. */
    fun readSha256(): ByteArray?
}
