package com.brivaza.airpush.devicelink

private const val MAX_WEB_LINK_CHARS = 4096
    private val EXPLICIT_URI_SCHEME_PATTERN = Regex("^[a-zA-Z][a-zA-Z0-9+.\\-]*://")

    fun normalizeHttpUrl(raw: String): NormalizedWebLink? {
        val value = raw.trim()
        if (value.isEmpty() || value.length > MAX_WEB_LINK_CHARS) return null
        if (value.any { it.isWhitespace() || Character.isISOControl(it) }) return null
        val explicitHttp = value.startsWith("https://", ignoreCase = true) ||
            value.startsWith("http://", ignoreCase = true)
        // Scheme-relative "//host" input also counts as inferred and gets the host checks.
        val inferred = !explicitHttp
        val candidate = when {
            explicitHttp -> value
            value.startsWith("//") -> "https:" + value
            // Input with another explicit scheme is rejected rather than completed with https://.
            EXPLICIT_URI_SCHEME_PATTERN.containsMatchIn(value) -> return null
            else -> "https://$value"
        }
        // Checked again because completion adds up to eight characters to a value that passed the
        // first limit.
        if (candidate.length > MAX_WEB_LINK_CHARS) return null
        val uri = runCatching { java.net.URI(candidate) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host ?: return null
        if (host.isBlank()) return null
        // -1 means no port was given.
        if (uri.port !in -1..65535) return null
        if (inferred) {
            // A completed default is allowed for plausible host names, not arbitrary text.
            if (uri.rawUserInfo != null) return null
            // Rejects a host followed by an empty port, such as "example.com:".
            if ((uri.rawAuthority ?: "").endsWith(":")) return null
            val plausibleHost = host.equals("localhost", ignoreCase = true) ||
                host.contains('.') ||
                host.startsWith("[")
            if (!plausibleHost) return null
        }
        return NormalizedWebLink(candidate, inferred)
    }
