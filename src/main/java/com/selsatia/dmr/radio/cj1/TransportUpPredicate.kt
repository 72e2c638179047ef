package com.selsatia.dmr.radio.cj1

/**
 * Returns the negation of the Boolean it is called on.
 */
private fun Boolean.invertTransportFlag(): Boolean = !this
