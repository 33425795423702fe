/*
 * Wraps the service's JSON HTTP endpoints for login, device listing, lock status and code
 * verification. Each public call builds a JSON body where needed and goes through request. request
 * walks the host list starting at the remembered index and hands each attempt to requestOnce,
 * which performs one blocking HttpURLConnection exchange and returns the status code with the body
 * text. The public methods then turn status codes into results: 200 is parsed, 429 raises
 * RateLimited with a wait taken from retryAfter, and most other codes become null.
 */
package com.example.stayfree

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to the /api endpoints. Tries each host in BASE_URLS in turn, starting
 * from the one that last worked.
 * Blocking network calls — run off the main thread.
 */
object Api {
    // Primary host.
    const val BASE_URL = "https://service.example"

    // Hosts to try, in order. Index of the one that last worked is remembered so
    // we don't re-probe a dead host every call. The system property stayfree.api (hosts separated
    // by commas) replaces them, so that a run can point Api at this machine.
    private val BASE_URLS get() = System.getProperty("stayfree.api")?.split(",") ?: listOf(
        "https://service.example",
        "https://www.service.example",
    )
    /**
     * Shared across threads; each call starts from this index and overwrites it with the host
     * whose reply was kept, so one success moves all later calls to that host.
     */
    @Volatile private var working = 0

    private fun requestOnce(base: String, path: String, method: String,
                            body: String?, token: String?): Pair<Int, String> {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                instanceFollowRedirects = false   // a redirect means "wrong host" -> try next
                requestMethod = method
                connectTimeout = 8000
                readTimeout = 8000
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray()) }
                }
            }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream, which can be null; the elvis below then
            // yields an empty body instead of throwing.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    }

    private fun request(path: String, method: String, body: String?, token: String?): Pair<Int, String> {
        // One reading of the host setting serves the whole walk, so its count and its entries agree.
        val hosts = BASE_URLS
        val n = hosts.size
        var lastError: Exception? = null
        for (i in 0 until n) {
            // Rotates from the remembered host, so with two hosts and working = 1 the order is
            // index 1, then index 0.
            val idx = (working + i) % n
            try {
                val (code, text) = requestOnce(hosts[idx], path, method, body, token)
                // On a redirect or a server error, try the next host.
                // Keep the reply if it's the last host we have.
                val badEntry = code in 300..399 || code >= 500
                // 400 only counts as a real API reply when the body is JSON.
                val isRealReply =
                    code != 400 || text.trimStart().startsWith("{")
                // The last host's reply is returned even when it is a redirect, a 5xx or a
                // non-JSON 400, so callers get a status to inspect instead of an exception.
                if ((!badEntry && isRealReply) || i == n - 1) {
                    working = idx
                    return code to text
                }
            } catch (e: IOException) {
                lastError = e
            }
        }
        // Reached only when the final host attempted threw an IOException, and that exception is
        // the one rethrown.
        throw lastError ?: IOException("Can't reach the website")
    }

    private fun retryAfter(text: String): Int = try {
        // Falls back to 900 seconds when the field is missing or the body is not JSON at all.
        JSONObject(text).optInt("retry_after", 15 * 60)
    } catch (e: Exception) { 15 * 60 }

    /** Returns the session token, or null on any other reply than 200. Throws RateLimited. */
    fun login(username: String, password: String): String? {
        val body = JSONObject().put("username", username).put("password", password).toString()
        val (code, text) = request("/api/login/", "POST", body, null)
        if (code == 429) throw RateLimited(retryAfter(text))
        if (code != 200) return null
        // A 200 reply without a token string throws JSONException rather than returning null.
        return JSONObject(text).getString("token")
    }

    fun devices(token: String): List<DeviceInfo>? {
        val (code, text) = request("/api/devices/", "GET", null, token)
        if (code != 200) return null
        val arr = JSONObject(text).getJSONArray("devices")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            DeviceInfo(o.getInt("id"), o.getString("name"), o.getBoolean("locked"), o.getInt("days_left"))
        }
    }

    @Throws(JSONException::class)
    fun status(token: String, deviceId: Int): Boolean? {
        val (code, text) = request("/api/devices/$deviceId/status/", "GET", null, token)
        return if (code != 200) null else JSONObject(text).getBoolean("locked")
    }

    /**
     * Returns true = accepted, false = rejected (400), null = any other reply.
     * Throws RateLimited when the server answers 429.
     */
    fun verifyCode(token: String, deviceId: Int, code: String): Boolean? {
        val body = JSONObject().put("code", code).toString()
        val (status, text) = request("/api/devices/$deviceId/verify/", "POST", body, token)
        return when (status) {
            200 -> JSONObject(text).optBoolean("ok", false)
            400 -> false
            429 -> throw RateLimited(retryAfter(text))
            else -> null
        }
    }
}
