/*
 * Exposes saveAnalyzerDraft of the receiving AppViewModel as a bound AnalyzerSample callback.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.AnalyzerSample

internal fun AppViewModel.saveAnalyzerDraftReference(): (AnalyzerSample) -> Unit = ::saveAnalyzerDraft
