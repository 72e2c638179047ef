package com.selsatia.dmr.core.ui

/** Beschreibt, wie viel Status-/Control-Chrome dieselbe Funkflaeche auf einem konkreten Formfaktor tragen darf. */
enum class ProfessionalRadioChromeLayout {
    /**
     * Compact form factor, carrying less chrome than EXPANDED_PHONE.
     */
    COMPACT_CJ1,
    EXPANDED_PHONE,
}
