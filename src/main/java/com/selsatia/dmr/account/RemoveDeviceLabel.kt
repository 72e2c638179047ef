/*
 * Label for the remove-device button; the current device's label also mentions signing out.
 */
package com.selsatia.dmr.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RemoveDeviceLabel(device: LinkdAccountDevice) {
    Text(if (device.current) "REMOVE & SIGN OUT" else "REMOVE")
}
