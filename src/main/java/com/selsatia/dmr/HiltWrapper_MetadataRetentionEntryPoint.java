/*
 * Declares no members; SingletonC implements it to inherit MetadataRetentionEntryPoint.
 */
package com.selsatia.dmr;

public interface HiltWrapper_MetadataRetentionEntryPoint extends MetadataRetentionEntryPoint {
}
