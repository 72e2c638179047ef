/*
 * Wraps the business codec's workspace parsing as a byte-array parser function, turning response
 * bytes into a workspace snapshot.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.business.BusinessJsonCodec
import com.selsatia.dmr.business.BusinessWorkspaceSnapshot

internal class BusinessWorkspacesParser(
    private val codec: BusinessJsonCodec,
) : (ByteArray) -> BusinessWorkspaceSnapshot {
    override fun invoke(bytes: ByteArray): BusinessWorkspaceSnapshot = codec.parseWorkspaces(bytes)
}
