package com.selsatia.dmr.core.security

import java.security.GeneralSecurityException

/** The stored privacy key does not meet the current security requirements and must be re-entered. */
class PrivacyKeySecurityUpgradeRequiredException(
    cause: Throwable? = null,
) : GeneralSecurityException("The privacy key must be re-entered to meet current security requirements.", cause)
