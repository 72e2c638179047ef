package com.selsatia.dmr.radio.cj1

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Open and byte-configure the selected CJ-1 UART path.
 *
 * Only the hardware-verified pairs are accepted: `/dev/ttyS1` at 57600 baud and `/dev/ttyS0`
 * at 230400 baud. Keeping the pair atomic prevents combining either port with the other rate.
 */
fun openAndroidCj1UartConnection(devicePath: String, baudRate: Int): Cj1UartConnection {
    require(
        devicePath == "/dev/ttyS1" && baudRate == 57600 ||
            devicePath == "/dev/ttyS0" && baudRate == 230400,
    ) { "Only hardware-verified CJ-1 UART path/rate pairs are accepted." }
    val descriptor = try {
        Os.open(devicePath, OsConstants.O_RDWR, 0)
    } catch (exception: ErrnoException) {
        throw exception.asIOException()
    }

    // On any failure the descriptor is closed before rethrowing. Close errors are dropped so the
    // original failure surfaces.
    try {
        Cj1UartNative.configure(descriptor, baudRate)
        return AndroidCj1UartConnection(descriptor)
    } catch (throwable: Throwable) {
        runCatching { Os.close(descriptor) }
        throw throwable
    }
}

/**
 * Based on nanoTime, so it ignores wall-clock changes and is only meaningful as a difference.
 */
internal fun monotonicMillis(): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())

internal fun ErrnoException.asIOException(): IOException =
    IOException(message ?: "CJ-1 UART operation failed.", this)
