/*
 * Loads a profile avatar over HTTPS and shows it in a circular frame, falling back to a bundled
 * drawable while loading or after any failure. The composable keys a produced state on the URL and
 * calls loadAvatar, which runs readAvatarImage on the IO dispatcher under one overall deadline.
 * The two share an AtomicReference holding the open connection, so the caller can disconnect it on
 * timeout or cancellation. readAvatarImage follows redirects by hand, caps the download size, and
 * decodes a downscaled bitmap.
 */
package com.brivaza.airpush.feature.mine

import android.graphics.ImageDecoder
import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val AVATAR_MAX_BYTES = 2 * 1024 * 1024
private const val AVATAR_MAX_EDGE = 512
private const val AVATAR_TIMEOUT_MILLIS = 5_000
private const val AVATAR_TOTAL_TIMEOUT_MILLIS = 10_000L
private const val AVATAR_MAX_REDIRECTS = 3
private val AVATAR_REDIRECT_STATUS_CODES = setOf(
    HttpURLConnection.HTTP_MOVED_PERM,
    HttpURLConnection.HTTP_MOVED_TEMP,
    HttpURLConnection.HTTP_SEE_OTHER,
    307,
    308
)
private const val AVATAR_LOG_TAG = "AirPushProfileAvatar"

@Composable
fun AccountAvatar(
    avatarUrl: String?,
    modifier: Modifier,
) {
    // Keyed on avatarUrl, so a new URL cancels the previous load and restarts this block.
    val avatarBitmap by produceState<ImageBitmap?>(
        initialValue = null,
        key1 = avatarUrl,
    ) {
        // Cleared first so the old avatar never stays visible for a new or blank URL.
        value = null
        val normalizedUrl = avatarUrl?.trim().orEmpty()
        if (normalizedUrl.isBlank()) {
            return@produceState
        }

        // Only these three exception types become null here; CancellationException and others
        // propagate out of produceState.
        value = try {
            loadAvatar(normalizedUrl)
        } catch (_: IOException) {
            Log.w(AVATAR_LOG_TAG, "event=profile_avatar_load_failed type=io")
            null
        } catch (_: IllegalArgumentException) {
            Log.w(AVATAR_LOG_TAG, "event=profile_avatar_load_failed type=invalid_url")
            null
        } catch (_: SecurityException) {
            Log.w(AVATAR_LOG_TAG, "event=profile_avatar_load_failed type=security")
            null
        }
    }

    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xFFF3F6FB))
    ) {
        // Copied to a local because a delegated property cannot be smart-cast after the null
        // check.
        val bitmap = avatarBitmap
        if (bitmap == null) {
            Image(
                painter = painterResource(R.drawable.airpush_login),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

private suspend fun loadAvatar(avatarUrl: String): ImageBitmap? {
    // The whole fetch, across all redirects, must finish within AVATAR_TOTAL_TIMEOUT_MILLIS.
    // readAvatarImage never returns null, so a null result here means the timeout fired.
    val result = withTimeoutOrNull(AVATAR_TOTAL_TIMEOUT_MILLIS) {
        val activeConnection = AtomicReference<HttpURLConnection?>()
        // Wall-clock deadline from the monotonic elapsedRealtime clock, passed down so each
        // per-connection timeout can shrink to the time still left.
        val deadline = SystemClock.elapsedRealtime() + AVATAR_TOTAL_TIMEOUT_MILLIS
        coroutineScope {
            val request = async(Dispatchers.IO) {
                readAvatarImage(
                    avatarUrl = avatarUrl,
                    activeConnection = activeConnection,
                    deadline = deadline,
                    ensureActive = { coroutineContext.ensureActive() }
                )
            }
            try {
                request.await()
            } finally {
                // Disconnect any connection still open, even when cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    try {
                        // getAndSet clears the reference, so a connection is disconnected here at
                        // most once; disconnecting can abort a read that is blocked on the socket.
                        activeConnection.getAndSet(null)?.disconnect()
                    } catch (error: Exception) {
                        Log.w(
                            AVATAR_LOG_TAG,
                            "event=profile_avatar_cancel_close_failed type=${error.javaClass.simpleName}"
                        )
                    }
                }
            }
        }
    }
    if (result == null) {
        Log.w(AVATAR_LOG_TAG, "event=profile_avatar_load_failed type=timeout")
    }
    return result
}

private fun readAvatarImage(
    avatarUrl: String,
    activeConnection: AtomicReference<HttpURLConnection?>,
    deadline: Long,
    ensureActive: () -> Unit
): ImageBitmap {
    var url = URL(avatarUrl)
    var redirectCount = 0
    while (redirectCount <= AVATAR_MAX_REDIRECTS) {
        ensureActive()
        // Each hop must be https with a host, no user info, and either the default port (-1) or a
        // port in 1..65535.
        if (url.protocol != "https" || url.host.isBlank() || url.userInfo != null ||
            url.port != -1 && url.port !in 1..65_535
        ) {
            throw IOException("avatar_https_required")
        }
        val connection = (url.openConnection() as HttpURLConnection)
        // Published before any network call, so loadAvatar's finally can disconnect it from
        // another thread.
        activeConnection.set(connection)
        try {
            ensureActive()
            connection.connectTimeout = avatarRemainingTimeout(deadline)
            connection.readTimeout = avatarRemainingTimeout(deadline)
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.doInput = true

            val statusCode = connection.responseCode
            // Redirects are followed manually so every hop passes the checks above.
            if (statusCode in AVATAR_REDIRECT_STATUS_CODES) {
                // Allows up to AVATAR_MAX_REDIRECTS hops: with 3, the fourth request may still
                // succeed, but a fourth redirect throws.
                if (redirectCount == AVATAR_MAX_REDIRECTS) {
                    throw IOException("avatar_redirect_limit")
                }
                val redirectUrl = connection.getHeaderField("Location")?.trim()
                if (redirectUrl.isNullOrEmpty()) {
                    throw IOException("avatar_redirect_missing")
                }
                // A relative Location is resolved against the current URL.
                url = URL(url, redirectUrl)
                redirectCount += 1
                continue
            }
            if (statusCode !in 200..299) {
                throw IOException("avatar_http_status=$statusCode")
            }

            // contentLengthLong is -1 when unknown, which passes here; the read loop below
            // enforces the cap either way.
            if (connection.contentLengthLong > AVATAR_MAX_BYTES) {
                throw IOException("avatar_size_limit")
            }
            val rawBytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    ensureActive()
                    connection.readTimeout = avatarRemainingTimeout(deadline)
                    // Never asks for more than one byte past the cap. For example, with 2,097,150
                    // bytes stored, at most 3 are read; reading all 3 gives 2,097,153, which
                    // throws below.
                    val read = input.read(buffer, 0, minOf(buffer.size, AVATAR_MAX_BYTES + 1 - output.size()))
                    if (read == -1) {
                        break
                    }
                    // A zero-byte read appends nothing and just loops again.
                    if (read == 0) {
                        continue
                    }
                    if (output.size() + read > AVATAR_MAX_BYTES) {
                        throw IOException("avatar_size_limit")
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }

            ensureActive()
            // Called only to throw SocketTimeoutException if the deadline has passed before
            // decoding.
            avatarRemainingTimeout(deadline)
            val bitmap = ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(ByteBuffer.wrap(rawBytes))
            ) { decoder, info, _ ->
                val width = info.size.width
                val height = info.size.height
                // Non-positive sizes throw IllegalArgumentException, which the composable logs as
                // type invalid_url.
                require(width > 0 && height > 0)
                // Downscale so the longest edge is at most AVATAR_MAX_EDGE.
                val scale = minOf(1.0, AVATAR_MAX_EDGE.toDouble() / maxOf(width, height))
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                // coerceAtLeast(1) keeps thin images valid. 10000x1 scales the height to 0, which
                // becomes 1.
                decoder.setTargetSize(
                    (width * scale).toInt().coerceAtLeast(1),
                    (height * scale).toInt().coerceAtLeast(1)
                )
            }
            return try {
                ensureActive()
                avatarRemainingTimeout(deadline)
                bitmap.asImageBitmap()
            } catch (error: Exception) {
                // Frees the native pixels when the deadline or cancellation hits after decoding.
                bitmap.recycle()
                throw error
            }
        } finally {
            // Clears the shared reference only if it still points at this connection, leaving a
            // newer hop's connection alone.
            activeConnection.compareAndSet(connection, null)
            connection.disconnect()
        }
    }
    throw IOException("avatar_redirect_limit")
}

private fun avatarRemainingTimeout(deadline: Long): Int {
    // Example: with 3,200 ms left this returns 3200, and with 9,000 ms left it returns the 5,000
    // ms per-connection cap.
    val remaining = deadline - SystemClock.elapsedRealtime()
    if (remaining <= 0) {
        // SocketTimeoutException is an IOException, so the composable logs a passed deadline as
        // type io.
        throw SocketTimeoutException("avatar_deadline")
    }
    return minOf(AVATAR_TIMEOUT_MILLIS.toLong(), remaining).toInt()
}
