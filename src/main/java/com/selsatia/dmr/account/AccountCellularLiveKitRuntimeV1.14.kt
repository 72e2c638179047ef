package com.selsatia.dmr.account

import android.content.Context
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class AccountCellularLiveKitRuntimeV1 @JvmOverloads constructor(
    context: Context?,
    api: AccountApiClient,
    account: AccountCellularAuthorizationSource,
    roomFactory: AccountCellularRoomFactory,
    runtimeScope: CoroutineScope,
    private val now: () -> Instant,
    private val terminateProcess: () -> Unit = { exitProcess(1) },
    initialGeneration: Long = 0L,
    private val startDaemonThread: (String, () -> Unit) -> Thread = { name, body ->
        Thread(body, name).apply {
            // isDaemon must be set before start(), which throws once the thread is running; a
            // daemon thread does not keep the JVM alive.
            isDaemon = true
            start()
        }
    },
    private val afterFinalSourceRelease: suspend () -> Unit = {},
) : AccountCellularMediaRuntime {
    // @Volatile makes each write visible across threads but does not make a read-then-write
    // sequence atomic.
    @Volatile
    private var authorization: AccountCellularAuthorization? = null

    @Volatile
    private var grant: AccountCellularLiveKitGrant? = null

    @Volatile
    private var room: AccountCellularRoom? = null

    // Holds the two values that encodePressedState packs into one Long, e.g. mask 1 and holdEpoch
    // 5 pack to 21 (5 shl 2 = 20, or 1). Mask bits above the lowest two are dropped.
    private data class PressedStateSnapshot(val mask: Int, val holdEpoch: Long)

    private data class PressedStateUpdate(
        val changed: Boolean,
        val becameZero: Boolean,
        val mask: Int,
        val holdEpoch: Long,
    )

    private enum class LocalCaptureStop { MUTED, ROOM_CLOSED }
    private enum class LocalCaptureClose { CLOSED, FAILED, TIMED_OUT }

    internal data class ReadyContext(
        val generation: Long,
        val authorization: AccountCellularAuthorization,
        val grant: AccountCellularLiveKitGrant,
        val room: AccountCellularRoom,
    )

    // Every field is nullable, so any of them may be absent.
    internal data class ClosePlan(
        val authorization: AccountCellularAuthorization?,
        val grant: AccountCellularLiveKitGrant?,
        val room: AccountCellularRoom?,
        val events: Job?,
    )

    private data class FloorReleasePlan(
        val authorization: AccountCellularAuthorization,
        val grant: AccountCellularLiveKitGrant,
        val floor: AccountCellularFloorLease,
    )

    private companion object

    internal val generation = AtomicLong(initialGeneration)

    // Packs the hold epoch into the upper bits and the two-bit pressed mask into the lowest bits.
    private fun encodePressedState(mask: Int, holdEpoch: Long): Long =
        (holdEpoch shl 2) or (mask and 3).toLong()
}
