package com.selsatia.dmr

import android.content.Context
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy

/**
 * Robolectric has no thermal service; this stand-in accepts the device health monitor's listener
 * registration and reports no throttling.
 */
internal fun installThermalServiceStandIn() {
    val power = ApplicationProvider.getApplicationContext<Context>().getSystemService(PowerManager::class.java)
    val thermal = Class.forName("android.os.IThermalService")
    PowerManager::class.java.getDeclaredField("mThermalService").apply { isAccessible = true }
        .set(power, Proxy.newProxyInstance(thermal.classLoader, arrayOf(thermal)) { _, method, _ ->
            when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                java.lang.Float.TYPE -> 0f
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        })
}
