/*
 * Turns a map share link into a Place by reading a name and coordinates from the URL text, and
 * only when that yields nothing does it follow HTTP redirects and parse the final URL. resolve is
 * the entry point. parseOne tries the /maps/place path, then name-like query keys, for the name,
 * and '@' coordinates, then q-style parameters, then other coordinate keys. expand contacts only
 * URLs that pass approvedMapUrl, rechecked at every hop, so the walk stays on https and port 443
 * within the fixed host set.
 */
package com.brivaza.airpush.phone.util

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale

/**
 * Extracts a place name and/or coordinates from map share links, following
 * redirects between approved map hosts when the link itself reveals nothing.
 */
object PlaceResolver {

    data class Place(val name: String?, val lat: String?, val lng: String?) {
        val hasCoord: Boolean
            get() = !lat.isNullOrBlank() && !lng.isNullOrBlank()

        /**
         * Joins with a comma and space, so lat "48.8584" and lng "2.2945" give "48.8584, 2.2945";
         * this is null unless both parts are non-blank.
         */
        fun coord(): String? = if (hasCoord) "$lat, $lng" else null
        /**
         * Prefers a non-blank name, then the coordinate text, then the caller's fallback.
         */
        fun title(fallbackTitle: String): String =
            name?.takeIf { it.isNotBlank() } ?: coord() ?: fallbackTitle
    }

    // coordinates after '@' in the URL
    private val AT = Regex("""@(-?\d{1,3}\.\d{3,}),(-?\d{1,3}\.\d{3,})""")
    // place name from the /maps/place/<name> path
    private val PLACE = Regex("""/maps/place/([^/@?]+)""", RegexOption.IGNORE_CASE)
    // coordinates in a q/query/destination/daddr parameter
    private val QCOORD = Regex(
        """[?&](?:q|query|destination|daddr)=(-?\d{1,3}\.\d{3,}),(-?\d{1,3}\.\d{3,})""",
        RegexOption.IGNORE_CASE,
    )
    // a "lat,lng" pair inside a parameter value
    private val PAIR = Regex("""(-?\d{1,3}\.\d{3,}),(-?\d{1,3}\.\d{3,})""")
    /**
     * Hosts must match an entry exactly after lowercasing, so unlisted subdomains are rejected.
     */
    private val APPROVED_MAP_HOSTS = setOf(
        "maps.app.goo.gl",
        "goo.gl",
        "maps.google.com",
        "www.google.com",
        "uri.amap.com",
        "www.amap.com",
        "ditu.amap.com",
        "map.baidu.com",
        "j.map.baidu.com",
        "waze.com",
        "www.waze.com",
    )
    private const val CONNECT_TIMEOUT_MS = 6_000
    private const val READ_TIMEOUT_MS = 6_000
    private const val MAX_REDIRECTS = 5
    private const val MAX_URL_LENGTH = 8_192

    fun resolve(rawUrl: String): Place? {
        // Returns null without any network access when the link is empty or longer than 8192
        // characters after trimming.
        val value = rawUrl.trim().takeIf { it.length in 1..MAX_URL_LENGTH } ?: return null
        // Expansion runs only when the raw link gives neither a name nor a latitude, and the
        // expanded URL may still parse to null.
        return parseOne(value) ?: parseOne(expand(value))
    }

    /** Pull out as much as this URL alone reveals, else null. */
    private fun parseOne(url: String): Place? {
        // A segment starting with '@' holds coordinates rather than a name, so it is dropped and
        // the query keys are tried instead.
        val name = PLACE.find(url)?.groupValues?.get(1)
            ?.let { decode(it).replace('+', ' ').trim() }
            ?.takeIf { it.isNotBlank() && !it.startsWith("@") }
            ?: parameterName(url)

        val coordinate = AT.find(url)
            ?: QCOORD.find(url)
        var lat: String? = coordinate?.groupValues?.get(1)
        var lng: String? = coordinate?.groupValues?.get(2)
        if (lat == null) {
            parameterCoordinate(url)?.let { (latitude, longitude) ->
                lat = latitude
                lng = longitude
            }
        }

        // Name-only and coordinate-only results are both kept, and hasCoord tells callers which
        // one they have.
        if (name == null && lat == null) return null
        return Place(name, lat, lng)
    }

    private fun parameterName(url: String): String? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        return listOf("name", "poiname", "keyword", "q", "query", "mapname").firstNotNullOfOrNull { key ->
            uri.runCatching { getQueryParameter(key) }
                .getOrNull()
                ?.takeIf { it.isNotBlank() && !it.contains(",") }
        }
    }

    private fun parameterCoordinate(url: String): Pair<String, String>? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        listOf("position", "location", "dest", "destination", "ll", "to", "daddr", "saddr").forEach { key ->
            val value = runCatching { uri.getQueryParameter(key) }.getOrNull() ?: return@forEach
            // The first key whose value contains a pair anywhere wins, for example
            // ll=48.8584,2.2945.
            PAIR.find(value)?.let { return it.groupValues[1] to it.groupValues[2] }
        }
        return null
    }

    /**
     * A malformed percent escape makes decoding throw, so the undecoded text is kept.
     */
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

    /**
     * GET-follow the redirect chain over approved map hosts, at most
     * MAX_REDIRECTS hops. Returns the last approved URL reached, or the
     * original when it is not an approved map URL.
     */
    private fun expand(rawUrl: String): String {
        var url: URL = approvedMapUrl(rawUrl) ?: return rawUrl
        repeat(MAX_REDIRECTS) {
            val connection = runCatching { url.openConnection() as HttpURLConnection }.getOrNull()
                ?: return url.toString()
            // Redirects are handled by hand so that each Location target can be checked before it
            // is requested.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.useCaches = false
            val code = runCatching { connection.responseCode }.getOrNull() ?: run { connection.disconnect(); return url.toString() }
            // Any non-3xx code, such as 200 or 404, ends the walk at the current URL.
            if (code !in 300..399) {
                connection.disconnect()
                return url.toString()
            }
            val location = connection.getHeaderField("Location")
            connection.disconnect()
            if (location.isNullOrBlank()) return url.toString()
            // A relative Location is resolved against the current URL, and an unapproved target
            // ends the walk at the last approved URL.
            url = runCatching { URL(url, location) }.getOrNull()?.let { approvedMapUrl(it.toString()) } ?: return url.toString()
        }
        // After five hops the last URL is returned even if it would redirect again.
        return url.toString()
    }

    private fun approvedMapUrl(rawUrl: String): URL? {
        val url = runCatching { URL(rawUrl) }.getOrNull() ?: return null
        if (!url.protocol.equals("https", ignoreCase = true)) return null
        val host = url.host.lowercase(Locale.ROOT)
        if (host !in APPROVED_MAP_HOSTS) return null
        // -1 means the URL names no explicit port.
        if (url.port != -1 && url.port != 443) return null
        if (!url.userInfo.isNullOrEmpty()) return null
        return url
    }
}
