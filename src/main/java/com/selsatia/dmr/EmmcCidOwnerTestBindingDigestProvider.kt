package com.selsatia.dmr

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Provides the SHA-256 digest of the lowercase eMMC CID read from sysfs for owner-test binding.
 */
@Singleton
class EmmcCidOwnerTestBindingDigestProvider @Inject constructor() :
    OwnerTestCj1Arc4DeviceBindingDigestProvider {

    /**
     * The path is fixed to mmcblk0, so only that device's CID is hashed.
     */
    override fun readSha256(): ByteArray? =
        readLowercaseEmmcCidSha256(File(EMMC_CID_PATH))

    private companion object {
        const val EMMC_CID_PATH = "/sys/block/mmcblk0/device/cid"
    }
}
