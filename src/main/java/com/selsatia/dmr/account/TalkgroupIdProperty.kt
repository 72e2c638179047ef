/*
 * Property reference that reads the id of a LinkdCloudTalkgroup.
 */
package com.selsatia.dmr.account

import kotlin.jvm.internal.PropertyReference1Impl

private object TalkgroupIdProperty : PropertyReference1Impl(
    LinkdCloudTalkgroup::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        // A receiver of any other type throws ClassCastException.
        return (receiver as LinkdCloudTalkgroup).id
    }
}
