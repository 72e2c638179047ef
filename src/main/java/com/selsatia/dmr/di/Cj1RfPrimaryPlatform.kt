package com.selsatia.dmr.di

/** `true` only when the given [android.os.Build] fields identify the ComJoTRadios CJ_1UV platform. */
internal fun cj1RfPrimaryPlatform(manufacturer: String, device: String, product: String): Boolean =
    manufacturer == "ComJoTRadios" && device == "CJ_1UV" && product == "CJ_1UV"
