/*
 * Looks up a profile summary and turns a null from readSummary into IllegalArgumentException.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.readEnhancedPrivacySummary(profileId: String): Arc4PrivacyProfileSummary =
    arc4PrivacyProfileStore.readSummary(profileId)
        ?: throw IllegalArgumentException("The selected Enhanced Privacy key no longer exists.")
