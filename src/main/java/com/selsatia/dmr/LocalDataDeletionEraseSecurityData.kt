package com.selsatia.dmr

/** Erases all locally stored security data. */
internal fun AppViewModel.eraseLocalSecurityData() {
  // verifyLocalDataDeletionCleared later confirms this through verifyErased on the same eraser.
  localSecurityDataEraser.eraseAll()
}
