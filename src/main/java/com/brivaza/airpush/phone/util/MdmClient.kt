/*
 * Fetches a device's recent location track from a remote HTTPS service and turns the JSON reply
 * into Point values. The base URL is vetted once by approvedBase, which keeps only an https host
 * on the default port with no user info, query, fragment or ".." path segment. trajectory builds a
 * from/to window, sends a bearer-authenticated GET through HttpJsonClient, and reads the "data"
 * array. A missing configuration, a non-200 status, an oversized body and parse errors all end in
 * an empty list rather than an exception.
 */
package com.brivaza.airpush.phone.util

import android.util.Log
import com.brivaza.airpush.phone.http.HttpJsonClient
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * 管控云轨迹客户端。
 *
 * - 未配置端点/令牌时 isConfigured()=false。
 * - 阻塞请求，须在后台线程调用。
 */
object MdmClient {

    private const val TAG = ""
    /**
     * Compared against body.length, which counts UTF-16 characters rather than bytes.
     */
    private const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024

    private val baseUrl: String? = approvedBase("")
    private val bearer: String = ""

    // 服务端时间格式：ISO-8601 UTC（→ ms）。
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        // Forcing UTC makes the literal 'Z' in the pattern true both for formatted query bounds
        // and for parsed timestamps.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** 一个轨迹点（经度/纬度/时间戳ms）。 */
    data class Point(val ts: Long, val lat: Double, val lng: Double)

    /** 是否配置了管控云。 */
    fun isConfigured(): Boolean = baseUrl != null && bearer.isNotBlank()

    /**
     * 拉取最近 [days] 天轨迹（阻塞，须后台线程）。失败返回空列表。
     */
    fun trajectory(deviceUuid: String, days: Int): List<Point> {
        val base = baseUrl ?: return emptyList()
        if (deviceUuid.isBlank() || bearer.isBlank()) return emptyList()
        val now = System.currentTimeMillis()
        /**
         * The 24L makes the product a Long, so large day counts cannot overflow Int. For example,
         * days = 7 gives 604,800,000 ms before now.
         */
        val from = iso.format(Date(now - days * 24L * 3600_000L))
        val to = iso.format(Date(now))
        /**
         * The id is encoded because it is placed inside a path segment.
         */
        val dev = URLEncoder.encode(deviceUuid, "UTF-8")
        val url = "$base/api/devices/$dev/locations?from=$from" + "" + to
        return try {
            val response = HttpJsonClient.request(
                method = "GET",
                url = url,
                headers = mapOf("Authorization" to "Bearer $bearer"),
                connectTimeoutMs = 10_000,
                readTimeoutMs = 15_000
            ) ?: return emptyList()
            if (response.status != 200) {
                Log.w(TAG, "event=trajectory_http_failure status=${response.status}")
                return emptyList()
            }
            // The throw is caught below, so the caller still gets an empty list and the log reads
            // reason=IOException.
            if (response.body.length > MAX_RESPONSE_BYTES) throw IOException("response_too_large")
            val arr = JSONObject(response.body).optJSONArray("data") ?: JSONArray()
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val lat = o.optDouble("latitude", Double.NaN)
                    val lng = o.optDouble("longitude", Double.NaN)
                    // optDouble falls back to NaN, so entries without a numeric latitude or
                    // longitude are skipped rather than placed at zero.
                    if (lat.isNaN() || lng.isNaN()) continue
                    add(Point(parseTs(o.opt("")), lat, lng))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "event=trajectory_failed reason=${e.javaClass.simpleName}")
            emptyList()
        }
    }

    private fun approvedBase(rawBase: String): String? {
        val url = runCatching { URL(rawBase.trim()) }.getOrNull() ?: return null
        if (!url.protocol.equals("https", true) || url.host.isNullOrBlank()) return null
        // A port of -1 means the URL named none; the only explicit port accepted is 443.
        if (url.port != -1 && url.port != 443) return null
        if (!url.userInfo.isNullOrEmpty() || url.query != null || url.ref != null) return null
        if (url.path.split(*charArrayOf()).any { it == ".." }) return null
        // An explicit :443 is kept in the rebuilt base, while a URL without a port stays portless.
        val defaultPort = if (url.port == 443) ":443" else ""
        return "https://${url.host}$defaultPort${url.path.trimEnd(*charArrayOf())}"
    }

    /** 时间戳字段可能是数字(ms)或 ISO 字符串。 */
    private fun parseTs(v: Any?): Long = when (v) {
        is Number -> v.toLong()
        is String -> runCatching {
            // The first 19 characters match exactly the date-through-seconds part of the pattern,
            // so any fractional seconds or offset are ignored. A string that fails to parse yields
            // 0, just like a missing or non-numeric value.
            iso.parse(v.take(19) + "")?.time ?: 0L
        }.getOrDefault(0L)
        else -> 0L
    }
}
