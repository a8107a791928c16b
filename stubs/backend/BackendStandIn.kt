// Stand-in for the app's backend server, which can't be had here: a small in-memory HTTP server on the JDK's com.sun.net.httpserver, seeded from stubs/backend/data.json at each start.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * An account. tokens[i] and refreshTokens[i] form one session's pair; a user may hold several.
 * A user created by a purchase has no email or password yet, only a creationToken.
 */
class User(
    val id: String,
    var email: String?,
    var password: String?,
    var plan: String,
    var expiryDate: String, // yyyy-MM-dd
    var creationToken: String?,
    val tokens: MutableList<String> = mutableListOf(),
    val refreshTokens: MutableList<String> = mutableListOf()
) {
    fun isExpired(): Boolean = LocalDate.parse(expiryDate).isBefore(LocalDate.now())
}

class Server(val id: String, val countryLong: String, val countryShort: String, val ip: String,
             val hostName: String, val port: Int, val proto: String)

class Plan(val product: String, val title: String, val desc: String)

class UserAction(val userId: String, val action: String, val options: JSONObject)

object BackendStandIn {
    val users = mutableListOf<User>()
    val servers = mutableListOf<Server>()
    val plans = mutableListOf<Plan>()
    val actions = mutableListOf<UserAction>()
    /** Password reset code -> email of the account it resets. */
    val resetCodes = mutableMapOf<String, String>()
    val feedback = mutableListOf<String>()
    val referrals = mutableListOf<String>()
    var signupTrialDays = 7
    var port = 0
        private set

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val lock = Any()

    /** Paths that need a known bearer token, besides /api/config/{id}. */
    private val authedPaths = setOf(
        "/v2/api/profileInfo", "/api/profile/info", "/api/vpnlist", "/v2/api/saveUserAction",
        "/v2/api/feedbackAndroid", "/v2/api/deleteAccount", "/v2/api/checkValidity", "/changePasswordApiMobile"
    )

    @Synchronized
    fun start(port: Int, dataFile: File = File("stubs/backend/data.json")) {
        stop()
        synchronized(lock) { load(dataFile) }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        executor = pool
        this.port = s.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
    }

    private fun load(file: File) {
        val data = JSONObject(file.readText(Charsets.UTF_8))
        listOf(users, servers, plans, actions, feedback, referrals).forEach { it.clear() }
        resetCodes.clear()
        signupTrialDays = data.optInt("signupTrialDays", 7)
        for (s in data.getJSONArray("servers").objects()) {
            servers.add(Server(s.getString("id"), s.getString("CountryLong"), s.getString("CountryShort"),
                s.getString("ip"), s.getString("host_name"), s.optInt("port", 1194), s.optString("proto", "udp")))
        }
        for (p in data.getJSONArray("plans").objects()) {
            plans.add(Plan(p.getString("product"), p.getString("title"), p.getString("desc")))
        }
        for (u in data.getJSONArray("users").objects()) {
            val user = User(u.getString("id"), u.str("email"), u.str("password"), u.getString("plan"),
                u.getString("expiryDate"), u.str("creationToken"))
            user.tokens.add(u.getString("token"))
            user.refreshTokens.add(u.getString("refreshToken"))
            users.add(user)
        }
    }

    // ---- HTTP plumbing ----

    private class Reply(val status: Int, val body: String, val type: String = "application/json")

    private fun json(o: JSONObject, status: Int = 200) = Reply(status, o.toString())
    private fun message(text: String, status: Int = 200) = json(JSONObject().put("message", text), status)
    private fun saved() = json(JSONObject().put("status", "saved"))
    private fun notFound() = message("Not found", 404)

    private fun handle(ex: HttpExchange) {
        try {
            val reply = try {
                val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = if (text.isBlank()) JSONObject() else JSONObject(text)
                synchronized(lock) { route(ex, ex.requestURI.path, body) }
            } catch (e: JSONException) {
                message("Request body must be a JSON object", 400)
            } catch (e: Exception) {
                e.printStackTrace()
                message("Server error: ${e.message}", 500)
            }
            println("[backend] ${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, path: String, body: JSONObject): Reply {
        when (path) {
            "/loginApi" -> return login(body)
            "/signupApi" -> return signup(body)
            "/refreshTokenApi" -> return refresh(body)
            "/forgetPasswordApi" -> return forgotPassword(body)
            "/changePasswordApi" -> return changePasswordByCode(body)
            "/v2/api/createAccountFromLinkJwt" -> return createAccount(body)
            "/v2/api/androidPlans" -> return Reply(200, plansJson().toString())
            "/v2/api/verifyAndroid" -> return refuseLicence()
            "/v2/api/handleReferrer" -> {
                referrals.add(body.str("referral") ?: "")
                return saved()
            }
            "/ip/ipToLocation" -> return json(JSONObject().put("ip", ex.remoteAddress.address.hostAddress))
        }
        if (path !in authedPaths && !path.startsWith("/api/config/")) return notFound()

        val header = ex.requestHeaders.getFirst("Authorization") ?: ""
        val token = header.removePrefix("Bearer").trim()
        val user = users.find { token.isNotEmpty() && token in it.tokens } ?: return tokenExpired()
        return when (path) {
            "/v2/api/profileInfo", "/api/profile/info" -> json(profile(user))
            "/api/vpnlist" -> Reply(200, serversJson().toString())
            "/v2/api/saveUserAction" -> saveUserAction(user, body)
            "/v2/api/feedbackAndroid" -> {
                feedback.add(body.str("feedback") ?: "")
                saved()
            }
            "/v2/api/deleteAccount" -> {
                users.remove(user)
                resetCodes.values.removeAll { it.equals(user.email, ignoreCase = true) }
                json(JSONObject().put("status", "deleted"))
            }
            "/v2/api/checkValidity" -> refuseLicence()
            "/changePasswordApiMobile" -> changePassword(user, body)
            else -> config(path.removePrefix("/api/config/"))
        }
    }

    private fun tokenExpired() = json(JSONObject()
        .put("code", "token_expired").put("mode", "take_action").put("redirect", "login")
        .put("message", "Your session has expired, please log in again"), 401)

    private fun refuseLicence() = json(JSONObject().put("valid", false)
        .put("message", "The purchase could not be verified with the licence server"))

    // ---- accounts and tokens ----

    private fun findByEmail(email: String?): User? =
        if (email.isNullOrBlank()) null else users.find { it.email.equals(email.trim(), ignoreCase = true) }

    /** Gives the user a fresh token pair and returns it. */
    private fun newSession(user: User): Pair<String, String> {
        val pair = "tok-${UUID.randomUUID()}" to "ref-${UUID.randomUUID()}"
        user.tokens.add(pair.first)
        user.refreshTokens.add(pair.second)
        return pair
    }

    private fun loggedIn(user: User): Reply {
        val (token, refresh) = newSession(user)
        return json(JSONObject().put("status", "login_success").put("username", user.email)
            .put("token", token).put("refresh_token", refresh))
    }

    private fun failed(text: String) = json(JSONObject().put("status", "failed").put("message", text))

    /** Returns why the new password can't be used, or null when it can. */
    private fun passwordProblem(password: String?, confirm: String?): String? = when {
        password.isNullOrBlank() -> "Password can't be empty"
        password != confirm -> "Passwords don't match"
        else -> null
    }

    private fun login(body: JSONObject): Reply {
        val user = findByEmail(body.str("email"))
        if (user == null || user.password == null || user.password != body.str("password")) {
            return failed("Wrong email or password")
        }
        return loggedIn(user)
    }

    private fun signup(body: JSONObject): Reply {
        val email = body.str("email")?.trim()
        if (email.isNullOrEmpty() || !email.contains("@")) return failed("Please enter a valid email")
        passwordProblem(body.str("password"), body.str("confirmPassword"))?.let { return failed(it) }
        if (findByEmail(email) != null) return failed("This email is already registered")
        val user = User("u-${UUID.randomUUID().toString().take(8)}", email, body.str("password"),
            "Free Trial", LocalDate.now().plusDays(signupTrialDays.toLong()).toString(), null)
        users.add(user)
        return loggedIn(user)
    }

    private fun refresh(body: JSONObject): Reply {
        val old = body.str("refresh_token")
        val user = users.find { old != null && old in it.refreshTokens }
            ?: return json(JSONObject().put("status", "fail").put("message", "Unknown refresh token"))
        val i = user.refreshTokens.indexOf(old)
        val token = "tok-${UUID.randomUUID()}"
        val refresh = "ref-${UUID.randomUUID()}"
        user.tokens[i] = token
        user.refreshTokens[i] = refresh
        return json(JSONObject().put("status", "success").put("token", token).put("refresh_token", refresh))
    }

    private fun forgotPassword(body: JSONObject): Reply {
        val user = findByEmail(body.str("email"))
            ?: return json(JSONObject().put("type", "error").put("message", "No account with this email"))
        val code = UUID.randomUUID().toString().replace("-", "")
        resetCodes[code] = user.email!!
        println("Password reset link for ${user.email}: http://127.0.0.1:$port/forgetPassword?code=$code")
        return json(JSONObject().put("type", "success").put("message", "A reset link was sent to ${user.email}"))
    }

    private fun changePasswordByCode(body: JSONObject): Reply {
        val code = body.str("code") ?: ""
        val user = findByEmail(resetCodes[code])
            ?: return message("This reset link is not valid or was already used")
        passwordProblem(body.str("password"), body.str("confirmPassword"))?.let { return message(it) }
        resetCodes.remove(code)
        user.password = body.str("password")
        return message("Password Changed")
    }

    private fun changePassword(user: User, body: JSONObject): Reply {
        passwordProblem(body.str("password"), body.str("confirmPassword"))?.let { return message(it) }
        user.password = body.str("password")
        return message("Password Changed")
    }

    private fun createAccount(body: JSONObject): Reply {
        fun error(text: String) = json(JSONObject().put("error", true).put("message", text))
        val creationToken = body.str("token")
        val user = users.find { creationToken != null && it.creationToken == creationToken }
            ?: return error("This account link is not valid")
        val email = body.str("email")?.trim()
        if (email.isNullOrEmpty() || !email.contains("@")) return error("Please enter a valid email")
        if (body.str("password").isNullOrBlank()) return error("Password can't be empty")
        if (findByEmail(email) != null) return error("This email is already registered")
        user.email = email
        user.password = body.str("password")
        user.creationToken = null
        val (token, refresh) = newSession(user)
        return json(JSONObject().put("jwt", token).put("refresh_token", refresh))
    }

    // ---- profile, servers, plans, actions ----

    private fun profile(user: User): JSONObject {
        val result = JSONObject()
            .put("plan", JSONObject().put("name", user.plan))
            .put("subscription", JSONObject().put("expiryDate", user.expiryDate))
        if (user.email == null && user.creationToken != null) result.put("userCreationToken", user.creationToken)
        val out = JSONObject().put("result", result)
        if (user.email != null) out.put("user", JSONObject().put("email", user.email))
        return out
    }

    private fun serversJson(): JSONArray {
        val arr = JSONArray()
        for (s in servers) {
            arr.put(JSONObject().put("id", s.id).put("CountryLong", s.countryLong).put("CountryShort", s.countryShort)
                .put("ip", s.ip).put("host_name", s.hostName))
        }
        return arr
    }

    private fun plansJson(): JSONArray {
        val arr = JSONArray()
        for (p in plans) arr.put(JSONObject().put("product", p.product).put("title", p.title).put("desc", p.desc))
        return arr
    }

    private fun config(id: String): Reply {
        val s = servers.find { it.id == id } ?: return Reply(404, "Unknown server $id", "text/plain")
        val text = listOf(
            "client", "dev tun", "proto ${s.proto}", "remote ${s.hostName} ${s.port}", "resolv-retry infinite",
            "nobind", "persist-key", "persist-tun", "remote-cert-tls server", "cipher AES-256-GCM", "verb 3"
        ).joinToString("\n", postfix = "\n")
        return Reply(200, Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8)), "text/plain")
    }

    private fun saveUserAction(user: User, body: JSONObject): Reply {
        actions.add(UserAction(user.id, body.str("action") ?: "", body.optJSONObject("options") ?: JSONObject()))
        if (user.isExpired()) {
            return json(JSONObject().put("mode", "take_action").put("redirect", "payment")
                .put("message", "Your subscription has expired, please renew it"))
        }
        return saved()
    }

    // ---- org.json helpers that behave the same on Android and on the Maven artifact ----

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    /** The value as a string, or null when it is missing or JSON null. */
    private fun JSONObject.str(key: String): String? {
        val v = opt(key)
        return if (v == null || v == JSONObject.NULL) null else v.toString()
    }
}
