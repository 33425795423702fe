/*
 * Checks how Api picks among the hosts listed in stayfree.api and how it turns HTTP statuses into
 * results. One local HttpServer answers for both hosts and tells them apart by the first path
 * segment. Before each test the property points at it, and after each test the property is put
 * back. Each test sets both replies with reply.
 */
package com.example.stayfree

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/** Api's rules, against two hosts of a small local server whose replies each test sets. */
class ApiTest {
    companion object {
        private val replies = mutableMapOf<String, Pair<Int, String>>()
        private val asked = mutableListOf<String>()
        /**
         * Binding port 0 lets the system pick a free port, which is read back through
         * server.address. The server is started once for the whole class.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val host = exchange.requestURI.path.split("/")[1]
                asked += host
                val (status, body) = replies.getValue(host)
                exchange.sendResponseHeaders(status, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
    }

    /**
     * This is read when the test instance is made, so restore can put back an address set earlier
     * in the run, such as Stubs.api's.
     */
    private val before: String? = System.getProperty("stayfree.api")

    @Before fun pointApiAtTwoHosts() {
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("stayfree.api", "$base/first,$base/second")
    }

    @After fun restore() {
        if (before == null) System.clearProperty("stayfree.api") else System.setProperty("stayfree.api", before)
    }

    /**
     * By default both hosts give the same reply. The list of hosts asked is emptied so that each
     * step checks only its own requests.
     */
    private fun reply(first: Pair<Int, String>, second: Pair<Int, String> = first) {
        replies["first"] = first
        replies["second"] = second
        asked.clear()
    }

    /**
     * Returns the wait carried by RateLimited, or -1 when the call returns without throwing.
     */
    private fun rateLimit(call: () -> Unit): Int =
        try { call(); -1 } catch (e: RateLimited) { e.seconds }

    @Test fun redirectsServerErrorsAndNonJsonBadRequestsMoveOnToTheNextHostWhichIsKept() {
        reply(503 to "down", 200 to """{"token":"t1"}""")
        assertEquals("t1", Api.login("a", "b"))
        // The last call moved Api to the second host, so this call goes straight there and first
        // is never asked.
        reply(302 to "", 200 to """{"token":"t2"}""")
        assertEquals("t2", Api.login("a", "b"))
        assertEquals(listOf("second"), asked)
        // A 400 that isn't JSON counts as a failing host, so second is tried, then first, whose
        // answer is used.
        reply(200 to """{"ok":true}""", 400 to "<html>Bad Request</html>")
        assertEquals(true, Api.verifyCode("t", 12, "X"))
        assertEquals(listOf("second", "first"), asked)
        // A 400 with a JSON body is an answer, so first is kept and the wrong code gives false.
        reply(400 to """{"error":"Wrong code"}""", 200 to """{"ok":true}""")
        assertEquals(false, Api.verifyCode("t", 12, "X"))
        assertEquals(listOf("first"), asked)
        reply(503 to "down")
        assertNull(Api.login("a", "b"))
    }

    @Test fun statusesBecomeResults() {
        reply(429 to """{"retry_after":61}""")
        assertEquals(61, rateLimit { Api.login("a", "b") })
        assertEquals(61, rateLimit { Api.verifyCode("t", 12, "X") })
        reply(429 to "Too Many Requests")
        // A 429 without retry_after falls back to 15 * 60 = 900 seconds.
        assertEquals(15 * 60, rateLimit { Api.login("a", "b") })
        reply(401 to """{"error":"Sign in first"}""")
        assertNull(Api.login("a", "b"))
        assertNull(Api.devices("t"))
        assertNull(Api.status("t", 11))
        assertNull(Api.verifyCode("t", 12, "X"))
        reply(200 to """{"locked":false}""")
        assertFalse(Api.status("t", 11)!!)
    }
}
