/*
 * Turns an incoming Intent into at most one callback: a fleet invitation, a share invitation, a
 * shared file stream or shared text. `handle` tests the cases in a fixed order, and the first
 * match ends it. A null intent comes first, then the sign-in gate for VIEW and SEND, then fleet
 * links, then share links, and last a SEND stream before SEND text. The returned HandlingResult
 * says whether shared content was handed on or sign-in is needed; invitations report
 * NO_SHARED_CONTENT.
 */
package com.brivaza.airpush.phone.host

import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import com.brivaza.airpush.phone.fleet.CanonicalFleetClient

class DeepLinkHandler(
    private val callbacks: Callbacks,
) {
    /**
     * SHARED_CONTENT_ACCEPTED is returned only after onSharedFile or onSharedText has been called.
     */
    enum class HandlingResult {
        NO_SHARED_CONTENT,
        AUTHENTICATION_REQUIRED,
        SHARED_CONTENT_ACCEPTED,
    }

    interface Callbacks {
        fun isAuthenticated(): Boolean
        fun onFleetInvite(token: String, requiresSignIn: Boolean)
        fun onShareInvite(token: String)
        fun onSharedFile(uri: Uri)
        fun onSharedText(text: String)
        fun canonicalFleetEnabled(): Boolean
    }

    fun handle(intent: Intent?): HandlingResult {
        if (intent == null) return HandlingResult.NO_SHARED_CONTENT
        // When the user is not signed in, VIEW and SEND intents stop here with no callback fired;
        // other actions fall through and end as NO_SHARED_CONTENT.
        if (requiresAuthenticatedEntry(intent) && !callbacks.isAuthenticated()) {
            return HandlingResult.AUTHENTICATION_REQUIRED
        }
        val data = intent.data
        // A non-null token ends handling even when blank, so a matching fleet link is never
        // reconsidered as a share link.
        extractFleetToken(intent, data)?.let { token ->
            if (token.isNotBlank()) {
                callbacks.onFleetInvite(token, requiresSignIn = !callbacks.isAuthenticated())
            }
            return HandlingResult.NO_SHARED_CONTENT
        }
        if (intent.action == Intent.ACTION_VIEW && data != null && isShareDeepLink(data)) {
            val token = data.lastPathSegment.orEmpty()
            if (token.isNotBlank()) callbacks.onShareInvite(token)
            return HandlingResult.NO_SHARED_CONTENT
        }
        if (intent.action != Intent.ACTION_SEND) return HandlingResult.NO_SHARED_CONTENT
        // When a SEND carries both a stream and text, only the stream is reported.
        val stream = intent.sharedStream()
        if (stream != null) {
            callbacks.onSharedFile(stream)
            return HandlingResult.SHARED_CONTENT_ACCEPTED
        }
        // Text is trimmed first, so whitespace-only text counts as no content.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        if (text.isNotBlank()) {
            callbacks.onSharedText(text)
            return HandlingResult.SHARED_CONTENT_ACCEPTED
        }
        return HandlingResult.NO_SHARED_CONTENT
    }

    private fun extractFleetToken(intent: Intent, data: Uri?): String? {
        if (intent.action != Intent.ACTION_VIEW || data == null) return null
        return if (callbacks.canonicalFleetEnabled()) {
            CanonicalFleetClient.extractInvitationToken(data.toString())
        } else if ((data.scheme == "airpush" && data.host == "fleet") ||
            isLegacyHttpsInvitation(data, "/f/")
        ) {
            data.lastPathSegment?.takeIf { it.isNotBlank() }
        } else {
            null
        }
    }

    private fun isShareDeepLink(data: Uri): Boolean =
        (data.scheme == "airpush" && data.host == "share") || isLegacyHttpsInvitation(data, "/s/")

    /**
     * Requires https in any case, the fixed host, no user info, the default or 443 port, and a
     * path starting with the prefix; e.g. port 8443 or a path under /x/ is rejected.
     */
    private fun isLegacyHttpsInvitation(uri: Uri, pathPrefix: String): Boolean =
        uri.scheme.equals("https", ignoreCase = true) && uri.host.equals("links.example", true) &&
            uri.userInfo == null && (uri.port == -1 || uri.port == 443) && uri.path?.startsWith(pathPrefix) == true

    private fun requiresAuthenticatedEntry(intent: Intent): Boolean =
        intent.action == Intent.ACTION_VIEW || intent.action == Intent.ACTION_SEND

    /**
     * An EXTRA_STREAM that is not a Uri is treated as absent.
     */
    private fun Intent.sharedStream(): Uri? =
        getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
}
