/*
 * Checks that a received file's URI can still be opened, then on the main thread either reports it
 * as unavailable or hands it to a viewer app with temporary read access.
 */
package com.brivaza.airpush.phone.ui

import android.content.Intent
import android.net.Uri
import com.brivaza.airpush.phone.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.openReceivedUri(uriStr: String, mime: String) {
    // An unparsable string becomes null, so it takes the unavailable path.
    val uri = runCatching { Uri.parse(uriStr) }.getOrNull()
    // 试读一个字节，确认接收的文件仍可访问
    val readable =
        uri != null &&
            runCatching { contentResolver.openInputStream(uri)?.use { it.read() != null } ?: false }
                .getOrDefault(false)
    // The readability probe runs on the caller's dispatcher, and only the UI work moves to Main.
    withContext(Dispatchers.Main) {
        // readable is false when the URI is null, the resolver returns no stream, or opening or
        // reading throws.
        if (!readable || uri == null) {
            setStatus(getString(R.string.ui_received_file_unavailable))
            return@withContext
        }
        runCatching {
                val intent =
                    Intent(Intent.ACTION_VIEW).apply {
                        // A blank MIME falls back to the wildcard type, so any viewer can match.
                        setDataAndType(uri, mime.ifBlank { "*/*" })
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_GRANT_READ_URI_PERMISSION,
                        )
                    }
                // If no activity handles the intent or the start throws, onFailure shows the
                // open-failed status.
                startActivity(intent)
            }
            .onFailure { setStatus(getString(R.string.ui_open_app_failed)) }
    }
}
