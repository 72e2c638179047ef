/*
 * Checks that an engine from the unconfigured factory fails to connect, records
 * MESH_NOT_CONFIGURED as its last error in its state, and also refuses channel selection.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineMeshEngineTest {
    @Test
    fun unconfiguredEngineRefusesConnectAndChannelSelection() = runBlocking {
        val engine = OfflineMeshEngineFactory.unconfigured()

        assertTrue(engine.connect().isFailure)
        assertEquals("MESH_NOT_CONFIGURED", engine.state.value.lastErrorCode)
        assertTrue(engine.selectChannel("ch-1").isFailure)
    }
}
