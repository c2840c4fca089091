/*
 * Checks URL strings before network use and returns a normalized base or parsed URL only when
 * every check passes, or null otherwise. AirPush URLs must use HTTPS on the fixed relay host, with
 * either no port or port 443. Private bases must use HTTP or HTTPS on a private IPv4 host at the
 * caller's required port. Every validator rejects user info, query and fragment, and the base
 * variants accept only an empty or root path.
 */
package com.brivaza.airpush.phone

import java.net.URL

object PrivacyNetworkPolicy {
    const val AIRPUSH_HOST = "relay.example"

    fun approvedAirPushBase(rawBase: String): String? {
        val url = validateAirPushUrl(rawBase, allowPath = false) ?: return null
        return "${url.protocol}://${url.host}"
    }

    fun approvedAirPushUrl(rawUrl: String): URL? =
        validateAirPushUrl(rawUrl, allowPath = true)

    fun isPrivateIpv4Address(rawAddress: String): Boolean {
        val octets = rawAddress.trim().split('.')
        if (octets.size != 4) return false
        // A non-numeric octet returns false from the whole function, not just from the lambda.
        val values = octets.map { it.toIntOrNull() ?: return false }
        if (values.any { it !in 0..255 }) return false
        return values[0] == 10 ||
            (values[0] == 172 && values[1] in 16..31) ||
            (values[0] == 192 && values[1] == 168) ||
            values[0] == 127
    }

    fun approvedPrivateHttpBase(
        rawBase: String,
        requiredPort: Int,
    ): String? {
        val url = runCatching { URL(rawBase.trim()) }.getOrNull() ?: return null
        if (!url.protocol.equals("http", ignoreCase = true)) return null
        if (!isPrivateIpv4Address(url.host)) return null
        // URL reports -1 when no port is written, so the scheme default 80 is compared with
        // requiredPort.
        val port = if (url.port == -1) 80 else url.port
        if (port != requiredPort) return null
        if (!url.userInfo.isNullOrEmpty() || url.query != null || url.ref != null) return null
        if (url.path.isNotEmpty() && url.path != "/") return null
        return "http://${url.host}:$requiredPort"
    }

    fun approvedPrivateHttpsBase(
        rawBase: String,
        requiredPort: Int,
    ): String? {
        val url = runCatching { URL(rawBase.trim()) }.getOrNull() ?: return null
        if (!url.protocol.equals("https", ignoreCase = true)) return null
        if (!isPrivateIpv4Address(url.host)) return null
        val port = if (url.port == -1) 443 else url.port
        if (port != requiredPort) return null
        if (!url.userInfo.isNullOrEmpty() || url.query != null || url.ref != null) return null
        if (url.path.isNotEmpty() && url.path != "/") return null
        return "https://${url.host}:$requiredPort"
    }

    private fun validateAirPushUrl(
        rawUrl: String,
        allowPath: Boolean,
    ): URL? {
        val url = runCatching { URL(rawUrl.trim()) }.getOrNull() ?: return null
        if (!url.protocol.equals("https", ignoreCase = true)) return null
        if (!url.host.equals(AIRPUSH_HOST, ignoreCase = true)) return null
        if (url.port != -1 && url.port != 443) return null
        if (!url.userInfo.isNullOrEmpty() || url.query != null || url.ref != null) return null
        if (!allowPath && url.path.isNotEmpty() && url.path != "/") return null
        return url
    }
}
