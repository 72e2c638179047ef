/*
 * Renders the contact at a lazy-list index as an assist chip. Its click handler receives the same
 * MutableState holder whose editor state this chip reads.
 */
package com.selsatia.dmr.feature.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selsatia.dmr.core.model.Contact

private class ContactItemContent(
    private val items: List<Contact>,
    private val editorDelegate: MutableState<ChannelEditorState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        AssistChip(
            onClick = ContactChipClick(contact, editorDelegate),
            label = ContactChipLabel(contact),
            leadingIcon = if (contact.id == editorDelegate.value.contactId) {
                // This icon shows only on the chip whose contact id equals the editor's contactId;
                // every other chip gets null and so has no leading icon.
                ComposableSingletonsChannelsScreenKt.lambda_1537173870
            } else {
                null
            },
        )
    }
}
