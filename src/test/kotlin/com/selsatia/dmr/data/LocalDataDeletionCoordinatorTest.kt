/*
 * Checks the stage order and failure handling of LocalDataDeletionCoordinator. Each stage is given
 * a step that records its name in calls and throws if that name is in failing. The recorded order
 * shows that draining mutations runs before the radio stops. It also shows that the first four
 * stages all run even when one of them fails, after which nothing further runs. A failure in a
 * later stage, such as clearing the database, stops every stage after it.
 */
package com.selsatia.dmr.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalDataDeletionCoordinatorTest {
    private val calls = mutableListOf<String>()

    /**
     * error() throws IllegalStateException only after the name has been recorded, so a failing
     * stage still appears in calls.
     */
    private fun coordinator(failing: Set<String> = emptySet()): LocalDataDeletionCoordinator {
        fun step(name: String): suspend () -> Unit = {
            calls += name
            if (name in failing) error("$name failed")
        }
        return LocalDataDeletionCoordinator(
            forceUnkey = step("unkey"),
            stopAddOns = step("addons"),
            stopRadio = step("radio"),
            drainMutations = step("drain"),
            deleteSecurityData = step("security"),
            clearPreferences = step("preferences"),
            clearDatabase = step("database"),
            verifyDeletion = step("verify"),
            resetRuntime = step("reset"),
        )
    }

    @Test
    fun deletesInStageOrder() = runBlocking {
        val coordinator = coordinator()
        assertEquals(LocalDataDeletionResult.Deleted, coordinator.deleteAll())
        // drain runs before radio even though the constructor takes stopRadio before
        // drainMutations.
        assertEquals(listOf("unkey", "addons", "drain", "radio", "security", "preferences", "database", "verify", "reset"), calls)
        assertEquals(LocalDataDeletionState.Deleted, coordinator.state.value)
    }

    @Test
    fun aFailedSafetyStageStillRunsTheOthersButNothingIrreversible() = runBlocking {
        val result = coordinator(failing = setOf("addons")).deleteAll() as LocalDataDeletionResult.Failed
        // The failure in addons does not stop drain and radio, but nothing from security onward
        // runs.
        assertEquals(listOf("unkey", "addons", "drain", "radio"), calls)
        assertEquals(LocalDataDeletionStage.STOP_ADDONS, result.stage)
        // The failed stage is reported as STOP_ADDONS, and the cause message starts with
        // LOCAL_DATA_RUNTIME_SAFETY_INCOMPLETE.
        assertTrue(result.cause.message!!.startsWith("LOCAL_DATA_RUNTIME_SAFETY_INCOMPLETE"))
    }

    @Test
    fun anIrreversibleFailureStopsTheLaterStages() = runBlocking {
        val result = coordinator(failing = setOf("database")).deleteAll() as LocalDataDeletionResult.Failed
        assertEquals(LocalDataDeletionStage.CLEAR_DATABASE, result.stage)
        // verify and reset do not run once the database stage has failed.
        assertEquals(listOf("unkey", "addons", "drain", "radio", "security", "preferences", "database"), calls)
    }
}
