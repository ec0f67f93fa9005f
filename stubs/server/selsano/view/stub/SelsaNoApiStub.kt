// Stands in for the SelsaNo REST API and the Voltran user-info API, which cannot be reached from here:
// an in-process okhttp3 MockWebServer on localhost that keeps users, passwords, token pairs, follows,
// saves, notifications with their read state, remaining videos and contracts in memory. Facebook sign-in
// is a sign-in service: the token given is accepted as it is.
package selsano.view.stub

import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Serves an in-memory imitation of both APIs through one mock HTTP server: start installs the
 * dispatcher and then starts the server, and each request is handled under the accounts lock.
 * serve picks a handler from the method and path, and its result is written as JSON, while a
 * Failure becomes a status line with no body. Registration, login, Facebook sign-in and token
 * refresh all replace the account's token pair with fresh random UUIDs, so earlier tokens stop
 * working for user-info and refresh. The notify and watch helpers take the same lock, so
 * back-office changes never interleave with a request.
 */
class SelsaNoApiStub {
    
    class Account(var name: String?, var password: String?) {
        var token = ""
        var refreshToken = ""
        val follows = LinkedHashSet<String>()
        val saves = LinkedHashSet<String>()
        val notifications = ArrayList<MutableMap<String, Any>>()
        val remaining = LinkedHashMap<String, String>()
    }
    
    private class Failure(val code: Int, reason: String) : Exception(reason)
    
    private val server = MockWebServer()
    private val gson = Gson()
    private val accounts = HashMap<String, Account>()
    /** Contract texts by id, as the SelsaNo back office publishes them. */
    val contracts = HashMap<String, String>()
    val selsaNoUrl get() = server.url("/selsano/").toString()
    val voltranUrl get() = server.url("/voltran/").toString()
    val requestCount get() = server.requestCount
    
    fun start() = apply {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(accounts) {
                try {
                    MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(serve(request)))
                } catch (e: Failure) {
                    MockResponse().setStatus("HTTP/1.1 ${e.code} ${e.message}")
                }
            }
        })
        server.start()
    }
    
    fun shutdown() = server.shutdown()
    
    /** A notification the back office sends to a user. */
    fun notify(email: String, text: String) = synchronized(accounts) {
        account(email).notifications.run { add(mutableMapOf("id" to "${size + 1}", "text" to text, "isRead" to false)) }
    }
    
    /** The player reporting a video the user left with remainingTime to go. */
    fun watch(email: String, videoId: String, remainingTime: String) = synchronized(accounts) {
        account(email).remaining[videoId] = remainingTime
    }
    
    private fun account(email: String?) = accounts[email] ?: throw Failure(404, "User not found")
    
    private fun signIn(email: String, account: Account): Any {
        account.token = UUID.randomUUID().toString()
        account.refreshToken = UUID.randomUUID().toString()
        return mapOf("result" to mapOf("email" to email, "name" to account.name,
            "providerToken" to account.token, "providerRefreshToken" to account.refreshToken))
    }
    
    private fun message(text: String) = mapOf("message" to text)
    
    private fun serve(request: RecordedRequest): Any {
        val url = request.requestUrl
        @Suppress("UNCHECKED_CAST")
        val b = gson.fromJson(request.body.readUtf8(), Map::class.java) as Map<String, String>? ?: emptyMap()
        val email = b["email"] ?: url.queryParameter("email")
        val path = url.encodedPath()
        if (request.method == "GET" && path == "/voltran/v1/selsano/user-info") {
            val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
            val entry = accounts.entries.find { it.value.token == token } ?: throw Failure(401, "Unauthorized")
            return mapOf("data" to mapOf("result" to message(entry.key)))
        }
        if (request.method == "GET" && path.startsWith("/selsano/contracts/"))
            return mapOf("data" to (contracts[path.substringAfterLast('/')] ?: throw Failure(404, "No such contract")))
        return when (request.method + " " + path.removePrefix("/selsano/")) {
            "POST register" -> {
                if (email == null || email in accounts) throw Failure(409, "Email already registered")
                signIn(email, Account(b["name"], b["password"]).also { accounts[email] = it })
            }
            "POST login" -> accounts[email]?.takeIf { it.password != null && it.password == b["password"] }
                ?.let { signIn(email!!, it) } ?: throw Failure(401, "Wrong email or password")
            "POST facebook-login" -> {
                if (email == null || b["token"].isNullOrEmpty()) throw Failure(401, "No Facebook token")
                signIn(email, accounts.getOrPut(email) { Account(null, null) })
            }
            "POST forgot-password" -> account(email).let { message("Reset link sent to $email") }
            "POST delete-account" -> {
                if (account(email).password != b["password"]) throw Failure(401, "Wrong password")
                accounts.remove(email)
                message("Account deleted")
            }
            "POST edit-profile" -> account(email).let { it.name = b["name"]; message("Profile saved") }
            "POST refresh-token" -> accounts.entries.find { it.value.token == b["token"] && it.value.refreshToken == b["refreshToken"] }
                ?.let { signIn(it.key, it.value) } ?: throw Failure(401, "Invalid refresh token")
            "POST follow" -> account(email).follows.add(b["contentId"]!!).let { message("Followed") }
            "POST unfollow" -> account(email).follows.remove(b["contentId"]).let { message("Unfollowed") }
            "GET followed-contents" -> mapOf("result" to account(email).follows.map { mapOf("id" to it, "isFollowed" to true) })
            "POST save" -> account(email).saves.add(b["contentId"]!!).let { message("Saved") }
            "POST unsave" -> account(email).saves.remove(b["contentId"]).let { message("Unsaved") }
            "GET saved-videos" -> mapOf("result" to account(email).saves.map { mapOf("id" to it) })
            "GET notifications" -> mapOf("result" to account(email).notifications)
            "POST notification-read" -> account(email).notifications.find { it["id"] == b["notificationId"] }
                ?.let { it["isRead"] = true; message("Read") } ?: throw Failure(404, "No such notification")
            "POST remaining-delete" -> mapOf("result" to (account(email).remaining.remove(b["videoId"]) ?: throw Failure(404, "No such video")))
            else -> throw Failure(404, "Not Found")
        }
    }
}
