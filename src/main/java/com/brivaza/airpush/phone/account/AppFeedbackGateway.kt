/*
 * Submits user feedback with up to three images through AirPushFeedbackApi, and turns picked
 * content URIs into image attachments. submitFeedback gets an access token, asks for upload
 * grants, PUTs each image's bytes to its granted URL, then submits the description with the
 * collected upload ids. Every failure becomes a Failure with a "feedback_" code, and it can be
 * retried only for HTTP 408–599. prepareAttachment finds the MIME type, accepts only PNG or JPEG,
 * and passes the stream through FeedbackImagePreparer. The ensureActive callback is called between
 * every step.
 */
package com.brivaza.airpush.phone.account

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import com.brivaza.airpush.core.model.FeedbackAttachment
import com.brivaza.airpush.domain.FeedbackGateway
import com.brivaza.airpush.domain.FeedbackGatewayResult
import java.io.IOException
import java.util.Locale
import kotlin.io.use

internal class AppFeedbackGateway(context: Context) : FeedbackGateway {
    private val applicationContext = context.applicationContext

    override fun submitFeedback(
        description: String,
        attachments: List<FeedbackAttachment>,
        language: String,
        uploadGrantsIdempotencyKey: String,
        submitIdempotencyKey: String,
        ensureActive: () -> Unit,
        onRequestStarted: (() -> Unit) -> Unit,
        onRequestFinished: () -> Unit,
    ): FeedbackGatewayResult {
        ensureActive()
        // The token is trimmed, so a token of only whitespace is handled as missing.
        val accessToken = AuthApi.validAccess(applicationContext).trim()
        ensureActive()
        if (accessToken.isEmpty()) {
            return FeedbackGatewayResult.Failure("feedback_auth_required", canRetry = false)
        }
        // Four or more attachments fail here with feedback_invalid_request before any network
        // call.
        if (attachments.size > MAX_IMAGES) {
            return FeedbackGatewayResult.Failure("feedback_invalid_request", canRetry = false)
        }

        val imageFiles =
            attachments.mapIndexed { index, attachment ->
                ensureActive()
                // Any type other than JPEG gets the "png" extension, so index 0 with JPEG becomes
                // "feedback-1.jpg".
                val extension = if (attachment.contentType == MIME_JPEG) "jpg" else "png"
                AirPushFeedbackApi.ImageFile(
                    fileName = "feedback-${index + 1}.$extension",
                    contentType = attachment.contentType,
                    bytes = attachment.copyBytes(),
                )
            }
        val uploadIds = ArrayList<String>(imageFiles.size)
        if (imageFiles.isNotEmpty()) {
            ensureActive()
            val (grants, grantsFailure) = AirPushFeedbackApi.requestUploadGrants(
                accessToken = accessToken,
                files = imageFiles,
                idempotencyKey = uploadGrantsIdempotencyKey,
                ensureActive = ensureActive,
                onRequestStarted = onRequestStarted,
                onRequestFinished = onRequestFinished,
            )
            ensureActive()
            if (grants == null) {
                return FeedbackGatewayResult.Failure(
                    code = grantsFailure?.code.toFailureCode(),
                    canRetry = grantsFailure?.httpStatus in 408..599,
                )
            }
            // Each grant is paired by position with the image file at the same index.
            grants.forEachIndexed { index, grant ->
                ensureActive()
                val putFailure = AirPushFeedbackApi.putUpload(
                    uploadUrl = grant.uploadUrl,
                    requiredHeaders = grant.requiredHeaders,
                    bytes = imageFiles[index].bytes,
                    ensureActive = ensureActive,
                    onRequestStarted = onRequestStarted,
                    onRequestFinished = onRequestFinished,
                )
                ensureActive()
                // The first failed PUT ends the whole submission, and upload ids already collected
                // are discarded.
                if (putFailure != null) {
                    return FeedbackGatewayResult.Failure(
                        code = putFailure.code.toFailureCode(),
                        canRetry = putFailure.httpStatus in 408..599,
                    )
                }
                uploadIds.add(grant.uploadId)
            }
        }
        ensureActive()
        // With no attachments, uploadIds stays empty and only this request runs.
        val submitFailure = AirPushFeedbackApi.submitFeedback(
            accessToken = accessToken,
            description = description,
            uploadIds = uploadIds,
            language = language,
            idempotencyKey = submitIdempotencyKey,
            ensureActive = ensureActive,
            onRequestStarted = onRequestStarted,
            onRequestFinished = onRequestFinished,
        )
        ensureActive()
        return if (submitFailure == null) {
            FeedbackGatewayResult.Success
        } else {
            FeedbackGatewayResult.Failure(
                code = submitFailure.code.toFailureCode(),
                canRetry = submitFailure.httpStatus in 408..599,
            )
        }
    }

    override fun prepareAttachment(
        sourceUri: String,
        ensureActive: () -> Unit,
        onRequestStarted: (() -> Unit) -> Unit,
        onRequestFinished: () -> Unit,
    ): FeedbackAttachment? {
        ensureActive()
        return try {
            val uri = Uri.parse(sourceUri)
            val resolver = applicationContext.contentResolver
            ensureActive()
            // The resolver's type is tried first, then a guess from the display name's extension;
            // with neither, "" falls to the else branch and returns null.
            val mime = resolver.getType(uri)?.lowercase(Locale.US)
                ?: guessMimeFromName(displayName(uri))
                ?: ""
            val contentType = when (mime) {
                MIME_PNG -> MIME_PNG
                // The nonstandard "image/jpg" is normalized to image/jpeg.
                MIME_JPEG, "image/jpg" -> MIME_JPEG
                else -> return null
            }
            // When openInputStream returns null, prepared is null and the method returns null.
            val prepared = resolver.openInputStream(uri)?.use { input ->
                try {
                    // The caller gets a way to close the stream while preparation runs, and the
                    // finally block calls onRequestFinished even when prepare throws.
                    onRequestStarted { input.close() }
                    ensureActive()
                    FeedbackImagePreparer.prepare(input, contentType, ensureActive)
                } finally {
                    onRequestFinished()
                }
            }
            if (prepared == null) {
                null
            } else {
                ensureActive()
                FeedbackAttachment(sourceUri, contentType, prepared)
            }
        } catch (error: IOException) {
            ensureActive()
            Log.w("AirPushFeedback", "event=feedback_image_prepare_failed type=io")
            null
        } catch (error: IllegalArgumentException) {
            ensureActive()
            Log.w("AirPushFeedback", "event=feedback_image_prepare_failed type=invalid_image")
            null
        } catch (error: SecurityException) {
            ensureActive()
            Log.w("AirPushFeedback", "event=feedback_image_prepare_failed type=access")
            null
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row, and falls back to the URI's last path segment, or "".
     */
    private fun displayName(uri: Uri): String {
        val resolver = applicationContext.contentResolver
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // A null name in a row that was found returns "" and skips the path-segment
                    // fallback.
                    if (index >= 0) return cursor.getString(index).orEmpty()
                }
            }
        return uri.lastPathSegment.orEmpty()
    }

    private fun guessMimeFromName(name: String): String? {
        // "photo.JPG" gives "jpg"; a name with no dot gives "", so the method returns null without
        // a lookup.
        val extension = name.substringAfterLast('.', "").lowercase(Locale.US)
        return extension.takeIf(String::isNotBlank)?.let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
        }
    }

    /**
     * Lowercases the code, replaces other characters with "_", trims underscores and adds a
     * prefix: "Upload-Expired" becomes "feedback_upload_expired"; null or "--" becomes
     * "feedback_operation_failed".
     */
    private fun String?.toFailureCode(): String {
        return this?.lowercase(Locale.US)
            ?.replace(FAILURE_CODE_PATTERN, "_")
            ?.trim('_')
            ?.takeIf(String::isNotBlank)
            ?.let { "feedback_$it" }
            ?: "feedback_operation_failed"
    }

    private companion object {
        const val MAX_IMAGES = 3
        const val MIME_PNG = "image/png"
        const val MIME_JPEG = "image/jpeg"
        val FAILURE_CODE_PATTERN = Regex("[^a-z0-9_]")
    }
}
