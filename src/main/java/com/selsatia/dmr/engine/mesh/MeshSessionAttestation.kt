/*
 * Flags describing which transport and privacy guarantees a mesh session reports as enforced or
 * disabled.
 */
package com.selsatia.dmr.engine.mesh

data class MeshSessionAttestation(
  val realAndroidLink: Boolean,
  val authenticatedDiscoveryEnforced: Boolean,
  val endToEndEncryptionEnforced: Boolean,
  val audioPersistenceDisabled: Boolean,
  val delayedVoiceDisabled: Boolean,
  val playbackDisabled: Boolean,
  val revocableFloorRequestEnforced: Boolean,
  val revocableLiveVoiceStartEnforced: Boolean,
)
