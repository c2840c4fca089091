/*
 * Registers three activity-result launchers when constructed and exposes one method to start each
 * of them. A picked Uri goes to the matching constructor callback, and a cancelled pick (null) is
 * dropped without any call. Because registerForActivityResult is called in the constructor, the
 * coordinator must be built before the activity reaches STARTED.
 */
package com.brivaza.airpush.phone.host

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

class MediaPickerCoordinator(
    activity: ComponentActivity,
    onTransferFilePicked: (Uri) -> Unit,
    onCastVideoPicked: (Uri) -> Unit,
    onCastImagePicked: (Uri) -> Unit,
) {
    private val pickTransferFileLauncher =
        activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                onTransferFilePicked(uri)
            }
        }

    /**
     * Video and image use separate launchers so that each result reaches its own callback.
     */
    private val pickCastVideoLauncher =
        activity.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                onCastVideoPicked(uri)
            }
        }

    private val pickCastImageLauncher =
        activity.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                onCastImagePicked(uri)
            }
        }

    fun pickTransferFile() {
        pickTransferFileLauncher.launch(arrayOf("*/*"))
    }

    /**
     * VideoOnly limits the system photo picker to videos.
     */
    fun pickCastVideo() {
        pickCastVideoLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly),
        )
    }

    /**
     * ImageOnly limits the picker to images.
     */
    fun pickCastImage() {
        pickCastImageLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }
}
