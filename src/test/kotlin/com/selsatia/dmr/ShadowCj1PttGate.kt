package com.selsatia.dmr

import java.io.File
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The handset's transmit gate is a sysfs file (/sys/devices/platform/dmr_gpio/dmrptt) that no
 * host can create. This shadow of AndroidCj1PttGate's one device write sends the same byte to the
 * same path under the device root that [ShadowLocalSocket.ROOT_PROPERTY] names, where the CJ-1
 * module stand-in reads it; assertTransmit and release run unchanged.
 * Named in src/test/resources/robolectric.properties.
 */
@Implements(className = "com.selsatia.dmr.radio.cj1.AndroidCj1PttGate", isInAndroidSdk = false)
class ShadowCj1PttGate {
    @Implementation
    protected fun write(value: String) {
        val root = System.getProperty(ShadowLocalSocket.ROOT_PROPERTY, "/nonexistent")
        FileOutputStream(File(root, "sys/devices/platform/dmr_gpio/dmrptt"), false).use { output ->
            output.write(value.single().code)
            output.flush()
        }
    }
}
