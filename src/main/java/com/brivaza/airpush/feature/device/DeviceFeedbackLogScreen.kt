/*
 * A feedback page where the user writes a description of up to 200 characters, attaches up to
 * three images, optionally fetches the car log, and submits. All work goes through callbacks, and
 * this page is identified by ownerId, which survives recreation. Attachments, rejected images and
 * log state are shown only when they carry that owner. Picking images updates selectedUris and
 * sends the whole list to onPrepareFeedbackAttachments; prepared attachments come back as
 * parameters. A submission sends the owner, the trimmed text and the uris, and the result sequence
 * with its success flag clears the draft. A lifecycle observer reports the page as active or
 * inactive, and onCloseFeedback is handed to FeedbackCloseOnDispose together with the owner.
 */
package com.brivaza.airpush.feature.device

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground
import com.brivaza.airpush.core.model.FeedbackAttachment
import java.util.UUID

/**
 * The feedback service takes at most three images and 200 characters of description.
 */
private const val MAX_FEEDBACK_IMAGES = 3
/**
 * Enforced in onValueChange by take, so pasted text longer than the limit is cut to 200
 * characters.
 */
private const val MAX_FEEDBACK_DESCRIPTION = 200
private val FEEDBACK_PRIMARY = Color(0xFF2E76FE)
private val FEEDBACK_SECONDARY_TEXT = Color(0x8C000000)
private val FEEDBACK_FAILURE_TEXT = Color(0xFFFF5C5C)

/**
 * deviceSettingsEffectSequence and feedbackEffectSequence are counters. The page reacts only to
 * values that differ from the ones it has already seen.
 */
@Composable
fun DeviceFeedbackLogScreen(
    isFeedbackSubmitting: Boolean,
    feedbackOwnerId: String?,
    isFeedbackPreparingImages: Boolean,
    feedbackAttachments: List<FeedbackAttachment>,
    feedbackRejectedImageUris: List<String>,
    onPrepareFeedbackAttachments: (String, List<String>) -> Unit,
    onCloseFeedback: (String) -> Unit,
    logUiState: DeviceLogUiState,
    latestDeviceSettingsEffect: DeviceSettingsUiEffect?,
    deviceSettingsEffectSequence: Int,
    feedbackEffectSequence: Int,
    hasFeedbackSucceeded: Boolean,
    onFetchLog: () -> Unit,
    onDownloadLog: (String) -> Unit,
    onLogPageActiveChanged: (String, Boolean) -> Unit,
    onSubmitFeedback: (String, String, List<String>) -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier,
) {
    // One owner per visit: it ties the log request and the feedback draft to this page, so results
    // meant for an earlier visit are dropped by both view models.
    val ownerId = rememberSaveable { "device-feedback-${UUID.randomUUID()}" }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer reads the callback through this holder, so a new lambda from the caller is used
    // without registering the observer again.
    val currentLogPageState = rememberUpdatedState(onLogPageActiveChanged)
    // The description and the selected uris use rememberSaveable and survive recreation. The
    // dialog, the missing-text flag and the preview below use plain remember and reset.
    var description by rememberSaveable { mutableStateOf("") }
    var selectedUris by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var isLogConsentVisible by remember { mutableStateOf(false) }
    var isDescriptionMissing by remember { mutableStateOf(false) }
    var previewAttachment by remember { mutableStateOf<FeedbackAttachment?>(null) }
    // A log handed over as an effect replaces the one in the log state.
    var downloadedLog by remember { mutableStateOf<String?>(null) }
    // False while feedbackOwnerId is null or belongs to another visit. In that case attachments
    // are hidden, rejections are ignored, and another owner's image preparation does not block
    // submit.
    val isOwner = feedbackOwnerId == ownerId
    // Allows up to three images per launch; the merge below caps the total.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_FEEDBACK_IMAGES),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Example: with [a, b] selected, picking [b, c, d] gives [a, b, b, c, d], then
            // distinct gives [a, b, c, d], then take(3) gives [a, b, c], so d is dropped. A
            // cancelled pick returns an empty list and changes nothing.
            selectedUris = (selectedUris + uris.map { it.toString() }).distinct().take(MAX_FEEDBACK_IMAGES)
            // The whole selection is re-sent each time, not only the new uris.
            onPrepareFeedbackAttachments(ownerId, selectedUris)
        }
    }

    // The log page counts as active while started; leaving it cancels the fetch.
    DisposableEffect(lifecycleOwner, ownerId) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> currentLogPageState.value(ownerId, true)
                Lifecycle.Event.ON_STOP -> currentLogPageState.value(ownerId, false)
                else -> Unit
            }
        }
        // A lifecycle that is already started replays ON_START to a new observer, so the page is
        // reported active as soon as it is added.
        lifecycleOwner.lifecycle.addObserver(observer)
        LogPageObserverDisposable(lifecycleOwner, observer, ownerId, currentLogPageState)
    }
    // Keyed only on ownerId, so it is disposed when the page leaves composition, not on
    // recomposition.
    DisposableEffect(ownerId) { FeedbackCloseOnDispose(onCloseFeedback, ownerId) }
    // The page claims the feedback state for its owner on entry, so a submission without images is
    // accepted as well.
    LaunchedEffect(ownerId) { onPrepareFeedbackAttachments(ownerId, selectedUris) }
    // Images the feedback service refused are dropped from the selection.
    LaunchedEffect(feedbackRejectedImageUris) {
        // Rejections addressed to another owner leave the selection alone. Removal matches uri
        // strings exactly.
        if (isOwner && feedbackRejectedImageUris.isNotEmpty()) {
            selectedUris = selectedUris - feedbackRejectedImageUris.toSet()
        }
    }
    // The sequence seen on entry is saved, so a LogDownloaded effect from before this visit is
    // never shown here, even after recreation.
    val entrySettingsEffectSequence = rememberSaveable { deviceSettingsEffectSequence }
    LaunchedEffect(deviceSettingsEffectSequence) {
        val effect = latestDeviceSettingsEffect
        // Only newer LogDownloaded effects fill downloadedLog; every other effect type is ignored.
        if (deviceSettingsEffectSequence != entrySettingsEffectSequence &&
            effect is DeviceSettingsUiEffect.LogDownloaded
        ) downloadedLog = effect.logText
    }
    // A success clears the draft so it is not sent twice.
    var clearedFeedbackSequence by rememberSaveable { mutableStateOf(0) }
    // Sequence 0 means no result yet. Storing the cleared sequence makes each success clear the
    // draft once. For example, after sequence 3 clears, a recomposition still showing 3 and
    // success keeps whatever the user has typed since.
    LaunchedEffect(feedbackEffectSequence, hasFeedbackSucceeded) {
        if (hasFeedbackSucceeded && feedbackEffectSequence > 0 && feedbackEffectSequence != clearedFeedbackSequence) {
            clearedFeedbackSequence = feedbackEffectSequence
            description = ""
            selectedUris = emptyList()
        }
    }

    AirPushLayoutFrame(modifier = modifier.airPushSecondaryPageBackground()) { metrics ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(bottom = metrics.scaledDp(24f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DeviceFirmwareHeader(metrics, onBackClick, R.string.device_feedback_title)
            Spacer(Modifier.height(metrics.scaledDp(12f)))
            DeviceSectionCard(metrics) {
                Text(
                    text = stringResource(R.string.device_feedback_description),
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(16f),
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(metrics.scaledDp(8f)))
                // Input is disabled while submitting. Typing hides the missing-description error.
                OutlinedTextField(
                    value = description,
                    onValueChange = {
                        description = it.take(MAX_FEEDBACK_DESCRIPTION)
                        isDescriptionMissing = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = metrics.scaledDp(120f)),
                    placeholder = { Text(stringResource(R.string.device_feedback_hint)) },
                    enabled = !isFeedbackSubmitting,
                )
                if (isDescriptionMissing) {
                    Text(
                        text = stringResource(R.string.device_feedback_required),
                        color = FEEDBACK_FAILURE_TEXT,
                        fontSize = metrics.scaledSp(12f),
                    )
                }
                Spacer(Modifier.height(metrics.scaledDp(12f)))
                // The add tile is counted against selectedUris, not against prepared attachments.
                // It disappears at three selections or while submitting.
                FeedbackImageRow(
                    metrics = metrics,
                    attachments = if (isOwner) feedbackAttachments else emptyList(),
                    isPreparing = isOwner && isFeedbackPreparingImages,
                    canAdd = selectedUris.size < MAX_FEEDBACK_IMAGES && !isFeedbackSubmitting,
                    onAdd = {
                        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    onPreview = { previewAttachment = it },
                )
                // Shown only to the owner; the rejected uris have already been removed from the
                // selection by the effect above.
                if (isOwner && feedbackRejectedImageUris.isNotEmpty()) {
                    Text(
                        text = stringResource(R.string.device_feedback_image_rejected),
                        color = FEEDBACK_FAILURE_TEXT,
                        fontSize = metrics.scaledSp(12f),
                    )
                }
                Spacer(Modifier.height(metrics.scaledDp(8f)))
                Text(
                    text = stringResource(R.string.device_feedback_tips),
                    color = FEEDBACK_SECONDARY_TEXT,
                    fontSize = metrics.scaledSp(12f),
                )
            }
            Spacer(Modifier.height(metrics.scaledDp(16f)))
            DeviceSectionCard(metrics) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.device_feedback_log_label),
                        modifier = Modifier.weight(1f),
                        color = AirPushColors.textPrimary,
                        fontSize = metrics.scaledSp(16f),
                        fontWeight = FontWeight.Bold,
                    )
                    // The spinner shows only while this visit's log request loads. Otherwise the
                    // icon opens the consent dialog, even while another owner's request is
                    // loading.
                    if (logUiState.isLoading && logUiState.ownerId == ownerId) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(metrics.scaledDp(18f)),
                            color = FEEDBACK_PRIMARY,
                            strokeWidth = metrics.scaledDp(2f),
                        )
                    } else {
                        Image(
                            painter = painterResource(R.drawable.airpush_setting_feedback_log),
                            contentDescription = stringResource(R.string.device_feedback_log_label),
                            modifier = Modifier
                                .size(metrics.scaledDp(24f))
                                .clickable { isLogConsentVisible = true },
                        )
                    }
                }
                Spacer(Modifier.height(metrics.scaledDp(8f)))
                // A downloaded effect log comes first, then the state's log only if this visit
                // owns it, and otherwise the empty string.
                val logText = downloadedLog ?: logUiState.logText.takeIf { logUiState.ownerId == ownerId }.orEmpty()
                // Branch order matters. An owned failure wins over any text, including a
                // downloaded log. Non-blank text comes next. The unavailable note appears only
                // when not loading, so a load with no text yet shows nothing.
                when {
                    logUiState.ownerId == ownerId && logUiState.failureCode != null -> Text(
                        text = stringResource(R.string.device_feedback_log_failed),
                        color = FEEDBACK_FAILURE_TEXT,
                        fontSize = metrics.scaledSp(12f),
                    )

                    logText.isNotBlank() -> Text(
                        text = logText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = metrics.scaledDp(240f))
                            .verticalScroll(rememberScrollState())
                            .background(Color(0xFFF2F4F8))
                            .padding(metrics.scaledDp(8f)),
                        color = AirPushColors.textPrimary,
                        fontSize = metrics.scaledSp(10f),
                        fontFamily = FontFamily.Monospace,
                    )

                    !logUiState.isLoading -> Text(
                        text = stringResource(R.string.device_feedback_log_unavailable),
                        color = FEEDBACK_SECONDARY_TEXT,
                        fontSize = metrics.scaledSp(12f),
                    )
                }
            }
            Spacer(Modifier.height(metrics.scaledDp(20f)))
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.8933f)
                    .height(metrics.scaledDp(44f))
                    .clip(RoundedCornerShape(22.dp))
                    .background(if (isFeedbackSubmitting) FEEDBACK_PRIMARY.copy(alpha = 0.5f) else FEEDBACK_PRIMARY)
                    .clickable(enabled = !isFeedbackSubmitting && !(isOwner && isFeedbackPreparingImages)) {
                        // Whitespace-only text counts as blank and raises the error instead of
                        // submitting. The text goes out trimmed, with the selected uris rather
                        // than the prepared attachments.
                        if (description.isBlank()) {
                            isDescriptionMissing = true
                        } else {
                            onSubmitFeedback(ownerId, description.trim(), selectedUris)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(
                        if (isFeedbackSubmitting) R.string.device_feedback_submitting else R.string.device_feedback_submit,
                    ),
                    color = Color.White,
                    fontSize = metrics.scaledSp(15f),
                )
            }
            // Each feedback result bumps the sequence; success also sets the flag.
            if (feedbackEffectSequence > 0 && !isFeedbackSubmitting) {
                // Shown once at least one result exists and no submission is running; its text and
                // colour follow hasFeedbackSucceeded.
                Spacer(Modifier.height(metrics.scaledDp(10f)))
                Text(
                    text = stringResource(
                        if (hasFeedbackSucceeded) R.string.device_feedback_submitted else R.string.device_feedback_submit_failed,
                    ),
                    color = if (hasFeedbackSucceeded) Color(0xFF24B36B) else FEEDBACK_FAILURE_TEXT,
                    fontSize = metrics.scaledSp(12f),
                )
            }
        }
    }

    // Confirming clears downloadedLog before fetching, so the new result from the log state or a
    // later effect is what gets shown.
    if (isLogConsentVisible) {
        // The car hands the log over through the relay, so the user agrees before it is fetched.
        AlertDialog(
            onDismissRequest = { isLogConsentVisible = false },
            title = { Text(stringResource(R.string.device_feedback_log_consent_title)) },
            text = { Text(stringResource(R.string.device_feedback_log_consent_message)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        isLogConsentVisible = false
                        downloadedLog = null
                        onFetchLog()
                    },
                ) { Text(stringResource(R.string.device_settings_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { isLogConsentVisible = false }) {
                    Text(stringResource(R.string.device_settings_cancel))
                }
            },
        )
    }
    // The image is decoded in produceState keyed on the attachment and stays null until decoding
    // finishes, so the dialog first opens empty. Remove drops the attachment's sourceUri from the
    // selection and re-prepares the rest.
    previewAttachment?.let { attachment ->
        val preview by produceState<ImageBitmap?>(null, attachment) { value = decodeFeedbackImagePreview(attachment) }
        AlertDialog(
            onDismissRequest = { previewAttachment = null },
            title = { Text(stringResource(R.string.device_feedback_preview)) },
            text = {
                preview?.let { bitmap ->
                    Image(bitmap = bitmap, contentDescription = null, contentScale = ContentScale.Fit)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        previewAttachment = null
                        selectedUris = selectedUris - attachment.sourceUri
                        onPrepareFeedbackAttachments(ownerId, selectedUris)
                    },
                ) { Text(stringResource(R.string.device_feedback_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { previewAttachment = null }) {
                    Text(stringResource(R.string.device_feedback_close))
                }
            },
        )
    }
}

/**
 * One 64dp tile per attachment, each opening the preview. While images are preparing, a spinner
 * takes the place of the add tile, and the add tile appears only when canAdd is true.
 */
@Composable
private fun FeedbackImageRow(
    metrics: AirPushLayoutMetrics,
    attachments: List<FeedbackAttachment>,
    isPreparing: Boolean,
    canAdd: Boolean,
    onAdd: () -> Unit,
    onPreview: (FeedbackAttachment) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(metrics.scaledDp(8f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each thumbnail is decoded in its own produceState keyed on the attachment, and the tile
        // stays empty until the decode returns a bitmap.
        attachments.forEach { attachment ->
            val thumbnail by produceState<ImageBitmap?>(null, attachment) { value = decodeFeedbackThumbnail(attachment) }
            Box(
                modifier = Modifier
                    .size(metrics.scaledDp(64f))
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF2F4F8))
                    .clickable { onPreview(attachment) },
            ) {
                thumbnail?.let { bitmap ->
                    Image(
                        bitmap = bitmap,
                        contentDescription = stringResource(R.string.device_feedback_preview),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        if (isPreparing) {
            CircularProgressIndicator(
                modifier = Modifier.size(metrics.scaledDp(20f)),
                color = FEEDBACK_PRIMARY,
                strokeWidth = metrics.scaledDp(2f),
            )
        } else if (canAdd) {
            Box(
                modifier = Modifier
                    .size(metrics.scaledDp(64f))
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF2F4F8))
                    .clickable(onClick = onAdd),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "+", color = FEEDBACK_SECONDARY_TEXT, fontSize = metrics.scaledSp(24f))
            }
        }
    }
}
