/*
 * Exposes integer addition as a private two-argument function value.
 */
package com.selsatia.dmr.engine.mesh

private val AttemptPlus: (Int, Int) -> Int = Int::plus
