/*
 * Wipes local security state in two steps. First it deletes the Keystore entries that
 * linkdAppKeyAliases selects. Then it deletes the named directories under the no-backup root
 * through securelyDeleteTreeWithin. verifyErased repeats the same selection and throws
 * IllegalStateException if any key or directory is still present.
 */
package com.selsatia.dmr.core.security

import android.content.Context
import java.io.File
import java.security.KeyStore

/** Removes the app's Keystore keys and its protected no-backup directories. */
class AndroidLocalSecurityDataEraser(context: Context) : LocalSecurityDataEraser {
    /**
     * The canonical root is the boundary passed to securelyDeleteTreeWithin for each directory.
     */
    private val noBackupRoot =
        context.applicationContext.noBackupFilesDir.canonicalFile

    override fun eraseAll() {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply { load(null) }
        linkdAppKeyAliases(keyStore.aliases())
            .forEach(keyStore::deleteEntry)
        PROTECTED_DIRECTORY_NAMES.forEach {
            securelyDeleteTreeWithin(noBackupRoot, File(noBackupRoot, it))
        }
    }

    override fun verifyErased() {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply { load(null) }
        // The same alias selection as eraseAll is used, so both calls agree on which keys count.
        check(linkdAppKeyAliases(keyStore.aliases()).isEmpty()) { "LOCAL_SECURITY_KEY_ALIAS_RETAINED" }
        check(PROTECTED_DIRECTORY_NAMES.none { File(noBackupRoot, it).exists() }) {
            "LOCAL_SECURITY_DIRECTORY_RETAINED"
        }
    }

    companion object {
        private const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"
        /**
         * These directories are resolved against noBackupRoot by both eraseAll and verifyErased.
         */
        internal val PROTECTED_DIRECTORY_NAMES = setOf(
            "linkd-account-v1",
            "owner-test-cellular-v1",
            "owner-test-mesh-unlock-v1",
        )
    }
}
