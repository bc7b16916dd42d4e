// Stand-in for the proxy-rental API server, which can't be had here: a small HTTP server (the JDK's) on
// 127.0.0.1 that serves, from its own state, the calls ApiService makes. Its proxies are addresses on this
// machine, a pool of them per province; the keys it accepts are given when it starts, each renting one.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class ProxyApiServer(vararg keys: String) {
    private val provinces = linkedMapOf("1" to "Hà Nội", "2" to "Hồ Chí Minh", "3" to "Đà Nẵng")
    private val pools = provinces.keys.associateWith { id -> (1..3).map { "127.0.0.1:${20000 + id.toInt() * 10 + it}" } }
    private val current = mutableMapOf<String, String>()
    private val dropped = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        keys.forEach { current[it] = take(it, null) ?: "" }
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val key = query["key"].orEmpty()
            val (status, body) = synchronized(this) {
                when {
                    exchange.requestURI.path == "/provinces" -> 200 to provinces.entries.joinToString(",", """{"provinces":[""", "]}") {
                        """{"id":"${it.key}","name":"${it.value}"}"""
                    }
                    key !in current -> 403 to """{"error":"Proxy key không hợp lệ"}"""
                    exchange.requestURI.path == "/proxy/current" -> 200 to proxy(current.getValue(key))
                    exchange.requestURI.path == "/proxy/remove" -> {
                        current.put(key, "")?.let { if (it.isNotEmpty()) dropped[key] = it }
                        200 to "{}"
                    }
                    exchange.requestURI.path == "/proxy/new" -> take(key, query["province"])
                        ?.let { current[key] = it; 200 to proxy(it) } ?: (503 to """{"error":"Hết proxy trống"}""")
                    else -> 404 to """{"error":"Not found"}"""
                }
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** A free address of the province (of any province when none is given), other than the one just dropped. */
    private fun take(key: String, provinceId: String?): String? {
        val free = pools.filterKeys { provinceId == null || it == provinceId }.values.flatten() - current.values.toSet()
        return free.firstOrNull { it != dropped[key] } ?: free.firstOrNull()
    }

    private fun proxy(address: String) =
        """{"proxy":"$address","province":"${provinces[pools.entries.find { address in it.value }?.key].orEmpty()}"}"""

    fun stop() = server.stop(0)
}
