package com.selsatia.dmr.account

import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Robolectric's Os.open cannot open a directory; the account session store opens its own to fsync
 * the renames it makes (fsync itself does nothing under Robolectric).
 */
@Implements(value = libcore.io.Linux::class, minSdk = 26, isInAndroidSdk = false)
class DirectoryOpeningLinux : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
