/*
 * Confirms the deletion of a named item in a modal alert dialog.
 */
package com.selsatia.dmr.core.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The editors' delete confirmation: DELETE closes it and deletes, CANCEL only closes it. */
@Composable
fun ConfirmDeleteDialog(name: String, onDelete: () -> Unit, onDismiss: () -> Unit) {
    // onDismiss runs before onDelete; tapping outside or pressing back only calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete $name?") },
        confirmButton = { Button(onClick = { onDismiss(); onDelete() }) { Text("DELETE") } },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text("CANCEL") } },
    )
}
