/*
 * Downloads an update package over HTTPS into the app's cache and verifies it, reporting progress,
 * completion or a failure code as flow events. The download first checks the metadata, then
 * streams the response into a partial file while hashing it, and compares both the byte count and
 * the SHA-256 digest with the expected values. Only a file that passes both checks is renamed to
 * its final name. Every failure emits one Failed event with a string code, deletes the partial
 * file and disconnects.
 */
package com.brivaza.airpush.phone.update

import android.content.Context
import com.brivaza.airpush.feature.mine.AppUpdateCheckResult
import com.brivaza.airpush.feature.mine.AppUpdateDownloadEvent
import com.brivaza.airpush.feature.mine.AppUpdateInfo
import com.brivaza.airpush.feature.mine.AppUpdateRepository
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

class AppUpdateRepositoryImpl(
    context: Context
) : AppUpdateRepository {

    /**
     * Only the application context is kept, so the repository holds no reference to an activity.
     */
    private val applicationContext = context.applicationContext

    override suspend fun checkForUpdate(
        currentVersionName: String,
        currentVersionCode: Long
    ): AppUpdateCheckResult = withContext(Dispatchers.IO) {
        AppUpdateCheckResult.Unavailable
    }

    override fun downloadUpdate(updateInfo: AppUpdateInfo): Flow<AppUpdateDownloadEvent> = flow {
        val downloadUrl = runCatching { URL(updateInfo.downloadUrl) }.getOrNull()
        // The URL must parse and use https, and the expected hash must be 64 hex digits, before
        // any network or disk work starts.
        if (downloadUrl == null ||
            downloadUrl.protocol != HTTPS_SCHEME ||
            !SHA256_PATTERN.matches(updateInfo.sha256)
        ) {
            emit(AppUpdateDownloadEvent.Failed(INVALID_UPDATE_METADATA))
            return@flow
        }

        val updateDir = File(applicationContext.cacheDir, UPDATE_DIRECTORY)
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            emit(AppUpdateDownloadEvent.Failed(STORAGE_UNAVAILABLE))
            return@flow
        }

        // Both names depend on the version code, so versionCode 42 writes airpush-42.apk.part and
        // then airpush-42.apk.
        val partialFile = File(updateDir, "airpush-${updateInfo.versionCode}.apk.part")
        val completedFile = File(updateDir, "airpush-${updateInfo.versionCode}.apk")
        var connection: HttpURLConnection? = null

        try {
            connection = (downloadUrl.openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                instanceFollowRedirects = true
                requestMethod = "GET"
            }
            connection.connect()

            val responseCode = connection.responseCode
            // After redirects are followed, connection.url is the final address, so a redirect
            // that ends on a non-https URL is rejected here.
            if (responseCode !in 200 until 300 || connection.url.protocol != HTTPS_SCHEME) {
                throw UpdateDownloadException(DOWNLOAD_REJECTED)
            }

            val contentLength = connection.contentLengthLong
            // A missing length (-1) or zero fails here. Because the length is at least 1, the
            // progress division below cannot divide by zero.
            if (contentLength !in 1..MAX_APK_BYTES) {
                throw UpdateDownloadException(INVALID_CONTENT_LENGTH)
            }

            val digest = MessageDigest.getInstance(SHA256_ALGORITHM)
            var totalBytes = 0L
            var lastProgress = -1
            connection.inputStream.use { input ->
                partialFile.outputStream().buffered().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        // Checks for cancellation before each read, so a cancelled collector stops
                        // the download between buffers.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        totalBytes += read
                        // The limit is checked again against the bytes actually read, because the
                        // server can send more than its Content-Length.
                        if (totalBytes > MAX_APK_BYTES) {
                            throw UpdateDownloadException(INVALID_CONTENT_LENGTH)
                        }
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        // With 5 MiB read of 20 MiB, this gives 25. A Progress event is emitted
                        // only when the whole percentage changes, so there are at most 101 of
                        // them.
                        val progress = (totalBytes * 100 / contentLength)
                            .toInt()
                            .coerceIn(0, 100)
                        if (progress != lastProgress) {
                            lastProgress = progress
                            emit(AppUpdateDownloadEvent.Progress(progress))
                        }
                    }
                }
            }

            // A body that ends early, or one shorter than its declared length, fails here even
            // when it is under the limit.
            if (totalBytes != contentLength) {
                throw UpdateDownloadException(INTEGRITY_CHECK_FAILED)
            }

            val actualSha256 = digest.digest().toHexString()
            // The expected hash is lowercased because the pattern accepts uppercase digits while
            // toHexString produces lowercase.
            if (actualSha256 != updateInfo.sha256.lowercase(Locale.ROOT)) {
                throw UpdateDownloadException(INTEGRITY_CHECK_FAILED)
            }

            // An older file with the same name is deleted first, so the rename does not depend on
            // overwriting an existing target.
            if (completedFile.exists() && !completedFile.delete()) {
                throw UpdateDownloadException(STORAGE_UNAVAILABLE)
            }
            if (!partialFile.renameTo(completedFile)) {
                throw UpdateDownloadException(STORAGE_UNAVAILABLE)
            }

            emit(AppUpdateDownloadEvent.Completed(completedFile.absolutePath))
        } catch (error: UpdateDownloadException) {
            partialFile.delete()
            emit(AppUpdateDownloadEvent.Failed(error.errorCode))
        } catch (_: Exception) {
            partialFile.delete()
            emit(AppUpdateDownloadEvent.Failed(DOWNLOAD_FAILED))
        } finally {
            connection?.disconnect()
        }
    }.flowOn(Dispatchers.IO)

    /**
     * A Byte formatted with %02x gives its unsigned value, so -1 becomes "ff" and each byte yields
     * exactly two characters.
     */
    private fun ByteArray.toHexString(): String =
        joinToString(separator = "") { byte -> "%02x".format(byte) }

    /**
     * Carries a known failure code, so the first catch can report it separately from unexpected
     * errors.
     */
    private class UpdateDownloadException(val errorCode: String) : Exception(errorCode)

    companion object {
        private const val UPDATE_DIRECTORY = "app_updates"
        private const val HTTPS_SCHEME = "https"
        private const val SHA256_ALGORITHM = "SHA-256"
        private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
        /**
         * 300 MiB, which is 314,572,800 bytes. It bounds both the declared length and the bytes
         * actually read.
         */
        private const val MAX_APK_BYTES = 300L * 1024L * 1024L
        private const val CONNECT_TIMEOUT_MILLIS = 15_000
        private const val READ_TIMEOUT_MILLIS = 30_000
        private const val BUFFER_SIZE = 16 * 1024
        private const val INVALID_UPDATE_METADATA = "app_update_metadata_invalid"
        private const val STORAGE_UNAVAILABLE = "app_update_storage_unavailable"
        private const val DOWNLOAD_REJECTED = "app_update_download_rejected"
        private const val INVALID_CONTENT_LENGTH = "app_update_size_invalid"
        private const val INTEGRITY_CHECK_FAILED = "app_update_integrity_failed"
        private const val DOWNLOAD_FAILED = "app_update_download_failed"
    }
}
