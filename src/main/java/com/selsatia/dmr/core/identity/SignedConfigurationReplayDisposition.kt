package com.selsatia.dmr.core.identity

/** Whether a verified configuration is seen for the first time or is a byte-identical retry. */
enum class SignedConfigurationReplayDisposition { FIRST_VERIFICATION, EXACT_RETRY }
