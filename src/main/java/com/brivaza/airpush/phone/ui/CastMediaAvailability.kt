/*
 * Reports whether a cast source string names media that can be reached now, answering false
 * instead of throwing on any failure.
 */
package com.brivaza.airpush.phone.ui

import android.content.ContentResolver
import android.net.Uri
import android.util.Log
import java.io.File
import kotlin.io.use

internal fun isCastMediaAvailable(
    resolver: ContentResolver,
    contentUri: String,
): Boolean {
    if (contentUri.isBlank()) return false
    return try {
        val uri = Uri.parse(contentUri)
        when (uri.scheme?.lowercase()) {
            ContentResolver.SCHEME_FILE -> uri.path?.let(::File)?.exists() == true
            // Opening a read descriptor checks that the provider can serve the item; use closes it
            // at once, and a null descriptor means unavailable.
            ContentResolver.SCHEME_CONTENT -> resolver.openAssetFileDescriptor(uri, "r")?.use {
                true
            } ?: false
            "http", "https" -> true
            else -> false
        }
    } catch (error: Exception) {
        Log.w("AirPushMain", "event=cast_media_check_failed error_type=${error::class.java.simpleName}")
        false
    }
}
