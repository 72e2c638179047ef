package com.selsatia.dmr.cps

import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.data.CodeplugJsonCodec
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

/**
 * Durable rollback receipts, one file per import token under [root]: the codeplug before the
 * commit and the one the commit is expected to leave. A receipt outlives the process until the
 * import is finalized or rolled back; its presence is what CpsDurableRecoveryFence reports.
 */
internal class CpsRollbackStore(
    private val root: File,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val rollbackTtlMillis: Long = CpsBridgeContract.ROLLBACK_TTL_MILLIS,
    private val syncDirectory: (File) -> Unit = CpsDirectoryDurability::sync,
) {
    init {
        require(rollbackTtlMillis > 0L)
        if (!root.exists() && !root.mkdirs()) throw IllegalStateException("CPS_ROLLBACK_DIRECTORY_UNAVAILABLE")
        if (!root.isDirectory || Files.isSymbolicLink(root.toPath())) throw IllegalStateException("CPS_ROLLBACK_DIRECTORY_UNSAFE")
    }

    /** Writes the receipt for [token] atomically, replacing an earlier one. */
    @Synchronized
    fun save(token: String, baseline: Codeplug, expectedCommitted: Codeplug): CpsRollbackRecord {
        val now = nowEpochMillis()
        val record = CpsRollbackRecord(token, baseline, expectedCommitted, now, Math.addExact(now, rollbackTtlMillis))
        val json = JSONObject()
            .put("token", token)
            .put("baseline", CodeplugJsonCodec.encode(baseline))
            .put("expectedCommitted", CodeplugJsonCodec.encode(expectedCommitted))
            .put("createdAtEpochMs", record.createdAtEpochMs)
            .put("expiresAtEpochMs", record.expiresAtEpochMs)
        val temp = File(root, "$token.tmp")
        temp.outputStream().use { output ->
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        Files.move(temp.toPath(), receiptFile(token).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        syncDirectory(root)
        return record
    }

    /** Tokens with a stored receipt, sorted. */
    @Synchronized
    fun tokens(): List<String> =
        root.listFiles().orEmpty().mapNotNull { CpsBridgeContract.validTokenOrNull(it.name) }.sorted()

    /** Tokens whose receipt is past its expiry. */
    @Synchronized
    fun expiredTokens(): List<String> {
        val now = nowEpochMillis()
        return tokens().filter { loadForRecovery(it).expiresAtEpochMs <= now }
    }

    /** Reads the receipt for [token]; a missing or unreadable one throws. */
    @Synchronized
    fun loadForRecovery(token: String): CpsRollbackRecord {
        val file = receiptFile(token)
        if (!file.isFile || Files.isSymbolicLink(file.toPath())) throw IllegalStateException("ROLLBACK_RECEIPT_NOT_FOUND")
        val json = JSONObject(file.readText(Charsets.UTF_8))
        require(json.getString("token") == token) { "ROLLBACK_RECEIPT_INVALID" }
        return CpsRollbackRecord(
            token = token,
            baseline = CodeplugJsonCodec.decode(json.getString("baseline")),
            expectedCommitted = CodeplugJsonCodec.decode(json.getString("expectedCommitted")),
            createdAtEpochMs = json.getLong("createdAtEpochMs"),
            expiresAtEpochMs = json.getLong("expiresAtEpochMs"),
        )
    }

    @Synchronized
    fun discard(token: String) {
        val file = receiptFile(token)
        if (file.exists() && !file.delete()) throw IllegalStateException("ROLLBACK_RECEIPT_DELETE_FAILED")
        syncDirectory(root)
    }

    private fun receiptFile(token: String): File {
        require(CpsBridgeContract.validTokenOrNull(token) != null) { "INVALID_TOKEN" }
        return File(root, token)
    }
}
