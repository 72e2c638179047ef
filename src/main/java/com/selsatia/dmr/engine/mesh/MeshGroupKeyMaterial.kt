/*
 * Holds a 32-byte group key for one scope. It hands out fresh copies until it is closed, and
 * closing zeroes the stored bytes.
 */
package com.selsatia.dmr.engine.mesh

import java.util.concurrent.atomic.AtomicBoolean

class MeshGroupKeyMaterial private constructor(
    val scope: MeshGroupKeyScope,
    keyBytes: ByteArray
) : AutoCloseable {
    /**
     * The input is copied, so wiping or reusing the caller's array does not affect this key.
     */
    private val key = keyBytes.copyOf()
    private val closed = AtomicBoolean(false)

    init {
        require(key.size == 32) {
            "MESH_GROUP_KEY_INVALID"
        }
    }

    internal fun copyKey(): ByteArray {
        check(!closed.get()) { "MESH_GROUP_KEY_CLOSED" }
        return key.copyOf()
    }

    override fun close() {
        // compareAndSet lets only one call wipe the key, even under concurrent calls, and copyKey
        // throws from then on.
        if (closed.compareAndSet(false, true)) key.fill(0)
    }

    companion object {
        fun production(
            scope: MeshGroupKeyScope,
            keyBytes: ByteArray
        ): MeshGroupKeyMaterial = MeshGroupKeyMaterial(scope, keyBytes)
    }
}
