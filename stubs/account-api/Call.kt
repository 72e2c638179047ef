// Part of the account API stand-in (AccountApiStandIn): one request, with the signed-in session its
// bearer token names and checked reads of its JSON body.
package accountapi

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import org.json.JSONObject

class Call(
    private val api: AccountApiStandIn,
    private val exchange: HttpExchange,
    /** The `{id}` parts of the path, in order. */
    val ids: List<String>,
    private val body: JSONObject?,
    val query: Map<String, String>,
    /** The raw request body (audio archives). */
    val bytes: ByteArray = ByteArray(0),
) {
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The session of the bearer token; refused with 401 when it is missing, unknown or over. */
    val session: Accounts.Session by lazy {
        api.accounts.session(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
    }
    val user: Accounts.User get() = session.user

    fun body(): JSONObject = body ?: throw ApiError(400, "BODY_REQUIRED", "This request needs a JSON body.")

    /** This call with [id] as its first path id (a talkgroup named in the body or a header). */
    fun copyWithId(id: String): Call = Call(api, exchange, listOf(id), body, query, bytes)

    /** The object [name] of the body, read with the same checks. */
    fun nested(name: String): Call =
        Call(api, exchange, ids, body().optJSONObject(name) ?: invalid(name, "Must be an object."), query, bytes)

    fun string(name: String, lengths: IntRange = 1..300): String =
        body().optString(name).trim().takeIf { body().opt(name) is String && it.length in lengths }
            ?: invalid(name, "Must be text of ${lengths.first}–${lengths.last} characters.")

    fun optionalString(name: String, lengths: IntRange = 1..300): String? =
        if (body().isNull(name)) null else string(name, lengths)

    fun int(name: String, range: IntRange): Int =
        (body().opt(name) as? Int)?.takeIf { it in range } ?: invalid(name, "Must be a whole number from ${range.first} to ${range.last}.")

    fun uuid(name: String): String = string(name, 36..36).also { requireUuid(it, name) }

    fun <T : Enum<T>> enum(name: String, values: Array<T>): T =
        string(name, 1..40).let { wire -> values.firstOrNull { it.name == wire } } ?: invalid(name, "Unknown value.")

    companion object {
        fun invalid(field: String, message: String): Nothing =
            throw ApiError(422, "VALIDATION_FAILED", "Check the highlighted fields.", mapOf(field to message))

        fun requireUuid(value: String, field: String) {
            if (runCatching { UUID.fromString(value).toString() }.getOrNull() != value) invalid(field, "Must be a canonical UUID.")
        }
    }
}
