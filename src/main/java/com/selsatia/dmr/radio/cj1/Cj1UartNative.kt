package com.selsatia.dmr.radio.cj1

import java.io.FileDescriptor

/** Configures the internal host UART through native code. */
internal object Cj1UartNative {
    init {
        // Loads the native library once, on first access to this object, before configure can run.
        System.loadLibrary("cj1_uart")
    }

    external fun configure(descriptor: FileDescriptor, baudRate: Int)
}
