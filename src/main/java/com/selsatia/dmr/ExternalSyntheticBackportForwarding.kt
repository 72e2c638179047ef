/*
 * Declares an empty internal class with no members or behavior.
 */
package com.selsatia.dmr

internal class ExternalSyntheticBackportForwarding
