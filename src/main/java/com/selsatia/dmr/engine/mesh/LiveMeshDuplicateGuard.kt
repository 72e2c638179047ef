package com.selsatia.dmr.engine.mesh

class LiveMeshDuplicateGuard(
    private val capacity: Int = 8_192,
) {
    init {
        // Values outside 256..65,536 throw IllegalArgumentException.
        require(capacity in 256..65_536)
    }

    private val entries = LinkedHashMap<String, Long>()

    /**
     * Returns true the first time a still-live frame origin is seen, as long as
     * there is room left to track it.
     */
    @Synchronized
    fun accept(frame: LiveMeshWireFrame, nowMs: Long): Boolean {
        // Expiry is inclusive, and entries are purged before the capacity check, so expired
        // origins free room.
        entries.entries.removeAll { (_, expiresAtMs) ->
            expiresAtMs <= nowMs
        }
        val key = "${frame.origin.sourceNodeId}|${frame.origin.messageId}|${frame.origin.sequence}"
        // When full, an unseen origin is rejected and not tracked, the same as a duplicate.
        if (key in entries || entries.size >= capacity) return false
        entries[key] = frame.origin.expiresAtMs
        return true
    }
}
