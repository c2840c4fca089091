/*
 * Picks the first http or https URL out of clipboard or shared text and decides which car-side
 * channel should carry it, along with a string resource that labels its kind. Both route and
 * routeShared test the video-extension pattern first and the map host fragments second. After
 * that, route tries the video host fragments and otherwise returns null, while routeShared sends
 * everything else as a web link.
 */
package com.brivaza.airpush.phone.util

import com.brivaza.airpush.phone.R

/**
 * 剪贴板 URL 智能路由：一个 URL → 按类型走不同车机通道。
 */
object ClipRouter {

    enum class Channel { CAST, TEXT, WEB_LINK }

    /**
     * The url keeps its original case even though all matching is done on a lowercased copy.
     */
    data class Routed(val url: String, val channel: Channel, val kindLabelRes: Int)

    /**
     * The match stops at whitespace, quotes, angle brackets and both ASCII and full-width closing
     * brackets, so a link pasted inside "（…）" or "【…】" ends before the bracket.
     */
    private val URL_RE = Regex("""https?://[^\s"'<>）)】\]]+""", RegexOption.IGNORE_CASE)
    private val VIDEO_EXT = Regex(
        "",
        RegexOption.IGNORE_CASE
    )

    /** 地图/导航类链接：走 TEXT 通道。 */
    private val MAP_HOSTS = listOf(
        "maps.google.", "google.com/maps", "", "", "",
        "maps.apple.com", "ditu.amap.com", "", "uri.amap.com", "autonavi.com",
        "map.baidu.com", "maps.baidu.com", "j.map.baidu.com", "",
    )

    /** 视频站（非直链）：走 CAST 通道。 */
    private val VIDEO_HOSTS = listOf(
        "", "", "", "", "", "", "", "", "",
    )

    fun firstUrl(text: String?): String? {
        if (text.isNullOrBlank()) return null
        /**
         * Only the first match counts, so text holding several links is routed by its first one.
         */
        return URL_RE.find(text)?.value?.trimEnd(*charArrayOf())
    }

    /** 剪贴板自动分享只识别媒体/地图，不把普通文章链接直接投到车机。 */
    fun route(clip: String?): Routed? {
        val url = firstUrl(clip) ?: return null
        val u = url.lowercase()
        // Branches are tried in order and the first hit wins, so a URL matching both the video
        // pattern and a map host goes to CAST.
        return when {
            VIDEO_EXT.containsMatchIn(u) -> Routed(url, Channel.CAST, R.string.clip_kind_video_stream)
            MAP_HOSTS.any { u.contains(it) } -> Routed(url, Channel.TEXT, R.string.clip_kind_navigation)
            VIDEO_HOSTS.any { u.contains(it) } -> Routed(url, Channel.CAST, R.string.clip_kind_video_link)
            else -> null
        }
    }

    /** 分享入口：普通网页也以 WEB_LINK 发送到车机。 */
    fun routeShared(clip: String?): Routed? {
        val url = firstUrl(clip) ?: return null
        val u = url.lowercase()
        return when {
            VIDEO_EXT.containsMatchIn(u) -> Routed(url, Channel.CAST, R.string.clip_kind_video_stream)
            MAP_HOSTS.any { u.contains(it) } -> Routed(url, Channel.TEXT, R.string.clip_kind_navigation)
            else -> Routed(url, Channel.WEB_LINK, R.string.clip_kind_web_link)
        }
    }
}
