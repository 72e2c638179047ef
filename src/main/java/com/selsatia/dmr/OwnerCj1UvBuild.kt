package com.selsatia.dmr

import android.os.Build

/** True on the CJ-1UV handset, whose top knob reports channel steps. */
internal fun isOwnerCj1UvBuild(): Boolean =
    Build.MANUFACTURER == "ComJoTRadios" && Build.DEVICE == "CJ_1UV" && Build.PRODUCT == "CJ_1UV"
