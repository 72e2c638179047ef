/*
 * Property reference that reads the id of a LinkdAccountDevice.
 */
package com.selsatia.dmr.account

import kotlin.jvm.internal.PropertyReference1Impl

private object DeviceIdProperty : PropertyReference1Impl(
    LinkdAccountDevice::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        // A receiver of any other type throws ClassCastException.
        return (receiver as LinkdAccountDevice).id
    }
}
