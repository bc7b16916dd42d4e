/*
 * Sends plain GET requests to the proxy-rental API and turns the JSON answers into ProvinceInfo
 * lists or ProxyResult values. Every public call goes through get, which joins baseUrl, the path
 * and the URL-encoded query, then reads the response on the IO dispatcher. updateBaseUrl must run
 * before any request: while baseUrl is still blank, a path like "/provinces?" has no protocol and
 * URL throws.
 */
package com.velrotra.client.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** A rented proxy: proxy is "host:port", blank when the key has none. */
data class ProxyResult(val proxy: String, val province: String)

/**
 * Client of the proxy-rental API. Each call runs off the main thread and throws an Exception whose
 * message is the server's own error, or the HTTP status or connection failure.
 */
class ApiService {
    private var baseUrl = ""

    fun updateBaseUrl(url: String) {
        baseUrl = url.trim().trimEnd('/')
    }

    suspend fun getProvinces(): List<ProvinceInfo> {
        val list = get("provinces").getJSONArray("provinces")
        return (0 until list.length()).map {
            val province = list.getJSONObject(it)
            ProvinceInfo(province.getString("id"), province.getString("name"))
        }
    }

    suspend fun getCurrentProxy(key: String) = proxy(get("proxy/current", "key" to key))

    suspend fun removeProxy(key: String) {
        get("proxy/remove", "key" to key)
    }

    suspend fun getAvailableProxy(key: String, provinceId: String?) =
        proxy(get("proxy/new", "key" to key, "province" to provinceId))

    /**
     * optString gives "" for a missing field, so an answer without a proxy yields a blank proxy
     * rather than an exception.
     */
    private fun proxy(json: JSONObject) = ProxyResult(json.optString("proxy"), json.optString("province"))

    private suspend fun get(path: String, vararg params: Pair<String, String?>) = withContext(Dispatchers.IO) {
        // Parameters with a null value are dropped. For example, getAvailableProxy("k", null)
        // requests "proxy/new?key=k" with no province parameter.
        val query = params.mapNotNull { (name, value) -> value?.let { "$name=${URLEncoder.encode(it, "UTF-8")}" } }
        val connection = URL("$baseUrl/$path?${query.joinToString("&")}").openConnection() as HttpURLConnection
        try {
            val ok = connection.responseCode in 200..299
            val body = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
            // An empty or non-JSON body, such as an HTML error page, becomes "HTTP <code>".
            val json = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
                ?: throw Exception("HTTP ${connection.responseCode}")
            // The error field is checked before the status, so a 403 that carries a message
            // reports that message rather than "HTTP 403". Even a 2xx answer with an error field
            // throws.
            json.optString("error").takeIf { it.isNotBlank() }?.let { throw Exception(it) }
            if (!ok) throw Exception("HTTP ${connection.responseCode}")
            json
        } finally {
            // The connection is released in finally, so it is closed on every exception thrown
            // above as well.
            connection.disconnect()
        }
    }
}
