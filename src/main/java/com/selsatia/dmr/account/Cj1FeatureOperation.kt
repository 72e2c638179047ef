/*
 * Names the five feature operations; the control state records one of them as busy.
 */
package com.selsatia.dmr.account

enum class Cj1FeatureOperation {
    REFRESH,
    APPLY_CONFIGURATION,
    RECEIPT,
    REPORT_STATE,
    SUBMIT_DIAGNOSTICS,
}
