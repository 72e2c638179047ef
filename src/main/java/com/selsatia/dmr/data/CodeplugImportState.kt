/*
 * Steps of the import flow; Preview and Applying both carry the same summary type, while Error
 * carries only a message.
 */
package com.selsatia.dmr.data

sealed interface CodeplugImportState {
    data object Idle : CodeplugImportState
    data object ChoosingFile : CodeplugImportState
    data object Loading : CodeplugImportState
    data class Preview(val summary: CodeplugImportPreview) : CodeplugImportState
    data class Applying(val summary: CodeplugImportPreview) : CodeplugImportState
    data class Error(val message: String) : CodeplugImportState
}
