// Part of the account API stand-in (AccountApiStandIn): a refusal, answered as the error body that
// AccountJsonCodec.parseError reads, {"error": {"code", "message", "fields"}}.
package accountapi

class ApiError(
    val status: Int,
    val code: String,
    override val message: String,
    val fields: Map<String, String> = emptyMap(),
) : RuntimeException(message)
