package com.selsatia.dmr.feature.radio

class CompactCj1TextLayoutCache<K : Any, V>(private val capacity: Int = 16) {
    init {
        require(capacity > 0)
    }

    // Access-ordered map, so the first entry is the least recently used one.
    private val entries = LinkedHashMap<K, V>(capacity, 0.75f, true)

    fun getOrPut(key: K, create: () -> V): V =
        entries[key] ?: create().also { value ->
            entries[key] = value
            // Each insert overflows by at most one, so dropping the single least recently used
            // entry restores the limit.
            if (entries.size > capacity) {
                val eldest = entries.entries.iterator()
                eldest.next()
                eldest.remove()
            }
        }
}
