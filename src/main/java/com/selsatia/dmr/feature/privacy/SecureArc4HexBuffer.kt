/*
 * Collects the hex digits of a five-byte key one nibble at a time and packs them into bytes once
 * all ten are entered. The digit array is zeroed on backspace, clear and consume, so entered
 * digits do not stay in memory after use.
 */
package com.selsatia.dmr.feature.privacy

internal class SecureArc4HexBuffer {
    private val nibbles = ByteArray(NIBBLE_COUNT)
    var count: Int = 0
        private set

    val complete: Boolean
        get() = count == NIBBLE_COUNT

    fun append(nibble: Int): Boolean {
        require(nibble in 0..0x0F)
        // When the buffer is full, a further digit returns false instead of overwriting one.
        if (count == nibbles.size) return false
        nibbles[count] = nibble.toByte()
        count += 1
        return true
    }

    fun backspace() {
        if (count == 0) return
        count -= 1
        nibbles[count] = 0
    }

    // Packs nibble pairs (high, low) into key bytes; the buffer is wiped whether or not packing succeeds.
    fun consume(): ByteArray? = if (!complete) null else try {
        ByteArray(KEY_BYTES) { index ->
            val high = nibbles[index * 2].toInt() shl 4
            (high or nibbles[index * 2 + 1].toInt()).toByte()
        }
    } finally {
        clear()
    }

    fun clear() {
        nibbles.fill(0)
        count = 0
    }

    internal fun clearedForTest(): Boolean = count == 0 && nibbles.all { it == 0.toByte() }

    private companion object {
        const val KEY_BYTES = 5
        const val NIBBLE_COUNT = KEY_BYTES * 2
    }
}
