// Stand-in for the account API server that the app's LinkdAccountApiClient calls at
// https://accounts.example/api/v1 (and /api/v2): that host cannot be had here. An HTTPS server on
// this machine, written from the client and its codecs (AccountJsonCodec), keeping its state in
// memory and checking each request as the client states the rules. Each group of routes lives in
// its own class beside this one (accounts, talkgroups, radio experience, cellular
// push-to-talk, business workspaces, professional operations, CJ-1 features) and registers itself here.
package accountapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.conscrypt.Conscrypt
import org.json.JSONObject

class AccountApiStandIn(
    /** The sign-up invitation this server hands out at its start; a first user signs up with it. */
    val signupInvite: String = opaqueToken(),
    /** The media server's API secret, which signs the cellular grants' tokens (Cellular). */
    val mediaApiSecret: String = opaqueToken(),
) {
    private class Route(val method: String, val path: Regex, val handle: (Call) -> JSONObject)

    private val routes = mutableListOf<Route>()
    private var server: HttpsServer? = null

    val accounts = Accounts(this)
    val talkgroups = Talkgroups(this)
    val radio = RadioExperience(this)
    val cellular = Cellular(this)
    val business = Business(this)
    val operations = Operations(this)
    val cj1 = Cj1Features(this)

    /** Registers [handle] for [method] on [path], a pattern whose `{id}` parts are canonical UUIDs. */
    fun route(method: String, path: String, handle: (Call) -> JSONObject) {
        routes += Route(method, Regex(path.replace("{id}", "([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})")), handle)
    }

    fun start(keyStore: File, password: CharArray, port: Int = 443): AccountApiStandIn {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        // Conscrypt, not the JDK's TLS: Robolectric puts Conscrypt first among the JVM's providers,
        // and the JDK's TLS server then fails its handshakes.
        val tls = SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            // One dispatcher thread: requests are handled one at a time, so the state needs no locks.
            createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            val path = exchange.requestURI.rawPath
            val matching = routes.filter { it.path.matches(path) }
            if (matching.isEmpty()) throw ApiError(404, "NOT_FOUND", "No such endpoint.")
            val route = matching.firstOrNull { it.method == exchange.requestMethod }
                ?: throw ApiError(405, "METHOD_NOT_ALLOWED", "This endpoint does not take ${exchange.requestMethod}.")
            if (exchange.requestHeaders.getFirst("Accept") != "application/json") {
                throw ApiError(406, "NOT_ACCEPTABLE", "This API answers application/json only.")
            }
            val params = route.path.matchEntire(path)!!.groupValues.drop(1)
            val bytes = exchange.requestBody.readAllBytes()
            val result = route.handle(Call(this, exchange, params, readBody(exchange, bytes), query(exchange), bytes))
            200 to JSONObject().put("data", result)
        } catch (error: Exception) {
            val refusal = error as? ApiError ?: ApiError(500, "INTERNAL_ERROR", "The account service failed.")
            refusal.status to JSONObject().put("error", JSONObject().put("code", refusal.code).put("message", refusal.message)
                .apply { if (refusal.fields.isNotEmpty()) put("fields", JSONObject(refusal.fields)) })
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun readBody(exchange: HttpExchange, bytes: ByteArray): JSONObject? {
        if (bytes.isEmpty()) return null
        val type = exchange.requestHeaders.getFirst("Content-Type")?.substringBefore(';')
        // Audio archives come as raw PCM (Call.bytes).
        if (type == "application/octet-stream") return null
        if (type != "application/json") {
            throw ApiError(415, "UNSUPPORTED_MEDIA_TYPE", "Send the request body as application/json.")
        }
        return try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (error: Exception) {
            throw ApiError(400, "INVALID_JSON", "The request body is not a JSON object.")
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    companion object {
        private val random = SecureRandom()

        /** 32 random bytes as 43 URL-safe characters: session tokens and invitation tokens. */
        fun opaqueToken(): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

        fun now(): Instant = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS)
    }
}
