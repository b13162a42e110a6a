// Stand-in for the Supabase project (the sign-in service) and the store's catalog API, for tests:
// not the real services. One JDK HttpServer on 127.0.0.1; tokens are opaque and live in memory.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Backend(
    private val dataDir: File,
    port: Int = 8787,
    private val anonKey: String,
    private val tokenSeconds: Long = 3600,
) : Closeable {
    private class Tok(val uid: String, val exp: Long)

    private val access = ConcurrentHashMap<String, Tok>()
    private val refresh = ConcurrentHashMap<String, String>()
    private val vins = ConcurrentHashMap<String, String>()
    private val rnd = SecureRandom()
    private val pool = Executors.newFixedThreadPool(4)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = pool
        createContext("/") { x ->
            try {
                route(x)
            } catch (e: Exception) {
                runCatching { x.err(500, e.toString()) }
            } finally {
                x.close()
            }
        }
    }

    fun start(): Backend = apply { server.start() }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun route(x: HttpExchange) {
        if (x.requestHeaders.getFirst("apikey") != anonKey) return x.json(401, JSONObject().put("message", "Invalid API key"))
        val p = x.requestURI.path
        val get = x.requestMethod == "GET"
        val post = x.requestMethod == "POST"
        val q = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (p == "/auth/v1/token" && post) return token(x, q["grant_type"])
        val t = x.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.let { access[it.substring(7).trim()] }
        val expired = t != null && t.exp < System.currentTimeMillis()
        val user = t?.takeIf { !expired }?.let { user(it.uid) }
        if (user == null) {
            return x.json(401, when {
                p.startsWith("/auth/") -> authErr(401, "bad_jwt", if (expired) "invalid JWT: token is expired" else "invalid JWT: unable to parse or verify signature, token is malformed")
                p.startsWith("/rest/") -> pgErr(if (expired) "PGRST303" else "PGRST301", if (expired) "JWT expired" else "JWT invalid")
                else -> JSONObject().put("error", "unauthorized")
            })
        }
        when {
            p == "/auth/v1/user" && get -> x.json(200, userJson(user))
            p == "/rest/v1/rpc/bind_vin" && post -> {
                val vin = runCatching { JSONObject(x.body()).optString("p_vin").trim() }.getOrDefault("")
                val id = user.getString("id")
                val owner = if (vin.isEmpty()) null else vins.putIfAbsent(vin, id)
                when {
                    vin.isEmpty() -> x.json(400, pgErr("P0001", "VIN required"))
                    owner != null && owner != id -> x.json(400, pgErr("P0001", "VIN already bound to another account"))
                    else -> x.json(200, true)
                }
            }
            p == "/v1/store-catalog" && get -> storeCatalog()?.let { x.json(200, it) } ?: x.err(404, "catalog not found")
            p == "/v1/store-apk" && get -> x.file("store", q["file"] ?: storeCatalog()?.optString("apk_file"), APK, "apk")
            p == "/v1/phoneapps/catalog" && get -> read("phoneapps/catalog.json")?.let { JSONObject(it) }?.let { c ->
                c.optJSONArray("apps")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { sized(it, "phoneapps/apk") } }
                x.json(200, c)
            } ?: x.err(404, "catalog not found")
            p.startsWith("/v1/phoneapps/icon/") && get -> x.file("phoneapps/icon", p.substringAfter("/icon/"), "image/png", "icon")
            p.startsWith("/v1/phoneapps/apk/") && get -> x.file("phoneapps/apk", p.substringAfter("/apk/"), APK, "apk")
            else -> x.err(404, "not found")
        }
    }

    private fun token(x: HttpExchange, grant: String?) {
        val b = try {
            JSONObject(x.body().ifBlank { "{}" })
        } catch (e: Exception) {
            return x.json(400, authErr(400, "bad_json", "Could not parse request body as JSON: ${e.message}"))
        }
        // A refresh token is removed on first use, so presenting it again fails at once.
        // Supabase's auth service accepts a reused refresh token again within a short reuse
        // interval.
        val u = when (grant) {
            "password" -> {
                val email = b.optString("email").trim()
                if (email.isEmpty()) return x.json(400, authErr(400, "validation_failed", "missing email or phone"))
                users().firstOrNull { it.getString("email").equals(email, true) && it.getString("password") == b.optString("password") }
                    ?: return x.json(400, authErr(400, "invalid_credentials", "Invalid login credentials"))
            }
            "refresh_token" -> refresh.remove(b.optString("refresh_token"))?.let { user(it) }
                ?: return x.json(400, authErr(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found"))
            else -> return x.json(400, authErr(400, "unsupported_grant_type", "unsupported_grant_type"))
        }
        val at = newToken()
        val rt = newToken()
        val exp = System.currentTimeMillis() + tokenSeconds * 1000
        access[at] = Tok(u.getString("id"), exp)
        refresh[rt] = u.getString("id")
        x.json(200, JSONObject().put("access_token", at).put("token_type", "bearer").put("expires_in", tokenSeconds)
            .put("expires_at", exp / 1000).put("refresh_token", rt).put("user", userJson(u)))
    }

    private fun newToken() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(rnd::nextBytes))

    private fun users() = JSONArray(File(dataDir, "users.json").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun user(id: String) = users().firstOrNull { it.getString("id") == id }

    private fun userJson(u: JSONObject) = JSONObject().put("id", u.getString("id")).put("email", u.getString("email"))
        .put("user_metadata", JSONObject().put("first_name", u.optString("first_name")))

    private fun authErr(code: Int, ec: String, msg: String) = JSONObject().put("code", code).put("error_code", ec).put("msg", msg)

    private fun pgErr(code: String, msg: String) =
        JSONObject().put("code", code).put("details", JSONObject.NULL).put("hint", JSONObject.NULL).put("message", msg)

    private fun read(f: String) = File(dataDir, f).takeIf { it.isFile }?.readText()

    // size_bytes comes from the APK file when it exists, else it stays as the catalog states it.
    private fun sized(o: JSONObject, dir: String) =
        o.apply { File(dataDir, "$dir/${optString("apk_file")}").takeIf { it.isFile }?.let { put("size_bytes", it.length()) } }

    private fun storeCatalog() = read("store/catalog.json")?.let { sized(JSONObject(it), "store") }

    private fun HttpExchange.body() = requestBody.readBytes().decodeToString()

    private fun HttpExchange.json(code: Int, body: Any) {
        val b = body.toString().toByteArray()
        responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(code, b.size.toLong())
        responseBody.write(b)
    }

    private fun HttpExchange.err(code: Int, msg: String) = json(code, JSONObject().put("error", msg))

    private fun HttpExchange.file(dir: String, name: String?, type: String, what: String) {
        if (name != null && ('/' in name || '\\' in name || ".." in name)) return err(400, "invalid file name")
        val f = name?.takeIf { it.isNotBlank() }?.let { File(dataDir, "$dir/$it") }
        if (f == null || !f.isFile) return err(404, "$what not found")
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(200, if (f.length() == 0L) -1 else f.length())
        f.inputStream().use { it.copyTo(responseBody) }
    }

    private companion object {
        const val APK = "application/vnd.android.package-archive"
    }
}

/** Args: --port N --data DIR --anon-key KEY --token-seconds N (only --anon-key is required). */
fun main(args: Array<String>) {
    val o = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val port = o["port"]?.toInt() ?: 8787
    Backend(File(o["data"] ?: "target/stub-data/backend"), port, o["anon-key"] ?: error("--anon-key is required"), o["token-seconds"]?.toLong() ?: 3600).start()
    println("backend stand-in on http://127.0.0.1:$port")
}
