/*
 * Pairs a session hello with its ephemeral key pair; close clears the hello's copies exactly once,
 * even when called repeatedly or concurrently.
 */
package com.selsatia.dmr.engine.mesh

import java.security.KeyPair
import java.util.concurrent.atomic.AtomicBoolean

class PendingMeshSessionHello(
    val hello: MeshSessionHello,
    internal val ephemeralKeyPair: KeyPair
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            hello.clearCopies()
        }
    }
}
