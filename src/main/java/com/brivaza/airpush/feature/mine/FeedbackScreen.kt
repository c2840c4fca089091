/*
 * Renders the feedback page: a description field, up to three picked images with thumbnails and a
 * full-size preview, a send button, and dialogs for the submission result. The screen keeps only
 * UI state. Image preparation and submission go out through onPrepareAttachments and onSubmit, and
 * the prepared attachments, rejected URIs, busy flags and result come back as parameters. Those
 * incoming values count only while ownerId equals the random id this visit creates, and sending is
 * allowed only once the prepared attachments match the local selection exactly and in order.
 * FeedbackImageTile draws each selected image, and feedbackFailureMessage maps a failure code to a
 * string resource.
 */
package com.brivaza.airpush.feature.mine

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground
import com.brivaza.airpush.core.model.FeedbackAttachment
import java.util.UUID

/**
 * Caps both the picker merge and the add tile; once three images are selected the add tile is
 * hidden.
 */
private const val FEEDBACK_MAX_IMAGES = 3
/**
 * The feedback API takes at most 200 code points; 200 chars never hold more.
 */
private const val FEEDBACK_DESCRIPTION_MAX_LENGTH = 200
/**
 * Shared by the text field, the image tiles and the add tile, so they all have the same corners.
 */
private val FEEDBACK_CARD_SHAPE = RoundedCornerShape(10.dp)
private val FEEDBACK_ACCENT = Color(0xFF2E76FE)

@Composable
fun FeedbackScreen(
    isSubmitting: Boolean,
    ownerId: String?,
    isPreparingImages: Boolean,
    attachments: List<FeedbackAttachment>,
    rejectedImageUris: List<String>,
    onPrepareAttachments: (String, List<String>) -> Unit,
    onClosePage: (String) -> Unit,
    submissionResult: FeedbackSubmissionResult?,
    onAcknowledgeFailure: () -> Unit,
    onAcknowledgeSuccess: () -> Unit,
    onSubmit: (String, String, List<String>) -> Unit,
    modifier: Modifier,
) {
    // One owner per visit of the page. The feedback state is read only while it belongs to this
    // owner, and leaving the page closes it, so nothing carries over to the next visit.
    val pageOwnerId = remember { "feedback-${UUID.randomUUID()}" }
    // The dispose effect is keyed only on the owner id, so it captures its lambda once; reading
    // through rememberUpdatedState makes it call the latest onClosePage, not the one from the
    // first composition.
    val currentOnClosePage by rememberUpdatedState(onClosePage)
    // pageOwnerId never changes during a visit, so this effect starts once on entry and is
    // disposed once when the page leaves composition, handing the close callback and this owner id
    // to FeedbackCloseOnDispose.
    DisposableEffect(pageOwnerId) {
        FeedbackCloseOnDispose({ currentOnClosePage(it) }, pageOwnerId)
    }
    // ownerId can be null or belong to an earlier visit; in either case every value below falls
    // back to empty or false, so another owner's attachments, rejections or busy flags never show
    // here.
    val isOwner = ownerId == pageOwnerId
    val pageAttachments = if (isOwner) attachments else emptyList()
    val pageRejectedUris = if (isOwner) rejectedImageUris else emptyList()
    val pageIsPreparing = isOwner && isPreparingImages
    val pageIsSubmitting = isOwner && isSubmitting

    // Only the description is saveable. The selection and preview use plain remember and start
    // empty again when the page is recreated, and pageOwnerId is regenerated too, which hides the
    // state of the previous owner.
    var description by rememberSaveable { mutableStateOf("") }
    // The selection is kept here in pick order, so the images still being prepared are not lost
    // when another one is added or removed.
    var selectedUris by remember { mutableStateOf(emptyList<String>()) }
    // Sticky notice flag: set when rejections arrive, and cleared only when the user opens the
    // picker again.
    var hasRejectedImages by remember { mutableStateOf(false) }
    // A non-null value shows the preview dialog for that attachment; tapping or dismissing the
    // dialog sets it back to null.
    var previewAttachment by remember { mutableStateOf<FeedbackAttachment?>(null) }

    // Every change to the selection passes through here, so the local list and the list sent for
    // preparation cannot drift apart. The whole list is sent each time, not only the URI that was
    // added or removed.
    fun select(uris: List<String>) {
        selectedUris = uris
        onPrepareAttachments(pageOwnerId, uris)
    }

    // Duplicates are dropped and at most three images are kept, in pick order.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val merged = (selectedUris + uris.map(Uri::toString)).distinct().take(FEEDBACK_MAX_IMAGES)
        // Comparing with the current selection skips the preparation call when the picker was
        // cancelled or returned only images already chosen or beyond the cap. For example, with
        // a,b selected and b,c,d picked, the merge is a,b,b,c,d; distinct gives a,b,c,d and
        // take(3) keeps a,b,c.
        if (merged != selectedUris) select(merged)
    }

    // The page claims the feedback state for its owner on entry, so a submission without images is
    // accepted as well.
    LaunchedEffect(pageOwnerId) {
        // Until the incoming ownerId equals pageOwnerId, isOwner is false and canSubmit stays
        // false, so this first call is what lets the page become usable.
        onPrepareAttachments(pageOwnerId, emptyList())
    }

    // Images that could not be prepared are taken out of the selection, with a notice, because a
    // submission is refused while any of them remains.
    LaunchedEffect(pageRejectedUris) {
        // An empty list leaves hasRejectedImages as it is, so the notice stays until the picker is
        // opened again. Because the effect is keyed on the list, a repeat of an equal list does
        // not rerun it.
        if (pageRejectedUris.isNotEmpty()) {
            hasRejectedImages = true
            select(selectedUris - pageRejectedUris.toSet())
        }
    }

    // Kept in the order the attachments arrive, which matters for the list comparison below.
    val preparedUris = pageAttachments.map(FeedbackAttachment::sourceUri)
    // List equality checks both contents and order. With selection [a,b] and attachments only for
    // [a], [a] != [a,b], so sending stays disabled until b is prepared; a stale attachment list
    // for an older selection also fails the check.
    val canSubmit = isOwner && description.isNotBlank() && !pageIsPreparing && !pageIsSubmitting &&
        pageRejectedUris.isEmpty() && preparedUris == selectedUris

    AirPushLayoutFrame(modifier = modifier.airPushSecondaryPageBackground()) { metrics ->
        val contentFraction = if (metrics.isLandscape) 0.58f else 0.8933f
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(top = metrics.scaledDp(if (metrics.isLandscape) 22f else 54f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(modifier = Modifier.fillMaxWidth(contentFraction)) {
                Text(
                    text = stringResource(R.string.ui_online_feedback),
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(24f),
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(metrics.scaledDp(6f)))
                Text(
                    text = stringResource(R.string.ui_feedback_subtitle),
                    color = AirPushColors.textSecondary,
                    fontSize = metrics.scaledSp(13f),
                )
                Spacer(Modifier.height(metrics.scaledDp(18f)))
                // Input past the limit is cut rather than refused, so a pasted text of 250 chars
                // keeps its first 200. The field is disabled while a submission is running.
                BasicTextField(
                    value = description,
                    onValueChange = { description = it.take(FEEDBACK_DESCRIPTION_MAX_LENGTH) },
                    enabled = !pageIsSubmitting,
                    textStyle = TextStyle(color = AirPushColors.textPrimary, fontSize = metrics.scaledSp(15f)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = metrics.scaledDp(160f))
                        .clip(FEEDBACK_CARD_SHAPE)
                        .background(Color.White)
                        .padding(metrics.scaledDp(14f)),
                    decorationBox = { innerTextField ->
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                            // The hint is drawn only while the text is empty, in the same Box
                            // before innerTextField, so typed text replaces it in place.
                            if (description.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.ui_feedback_content_hint),
                                    color = AirPushColors.textSecondary,
                                    fontSize = metrics.scaledSp(15f),
                                )
                            }
                            innerTextField()
                        }
                    },
                )
                Spacer(Modifier.height(metrics.scaledDp(14f)))
                Row(horizontalArrangement = Arrangement.spacedBy(metrics.scaledDp(10f))) {
                    // Tiles follow selectedUris, not the attachments. A newly picked image shows
                    // at once with a null attachment, and it fills in when an attachment with a
                    // matching sourceUri arrives.
                    selectedUris.forEach { uri ->
                        FeedbackImageTile(
                            metrics = metrics,
                            attachment = pageAttachments.firstOrNull { it.sourceUri == uri },
                            enabled = !pageIsSubmitting,
                            onOpen = { previewAttachment = it },
                            onRemove = { select(selectedUris - uri) },
                        )
                    }
                    // Below the cap an add tile follows the image tiles; at three images it
                    // disappears.
                    if (selectedUris.size < FEEDBACK_MAX_IMAGES) {
                        Box(
                            modifier = Modifier
                                .size(metrics.scaledDp(72f))
                                .clip(FEEDBACK_CARD_SHAPE)
                                .background(Color.White)
                                .clickable(enabled = !pageIsSubmitting) {
                                    // Clearing the flag first means an old failure notice goes
                                    // away as soon as a new pick starts.
                                    hasRejectedImages = false
                                    imagePicker.launch("image/*")
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("+", color = AirPushColors.textSecondary, fontSize = metrics.scaledSp(28f))
                        }
                    }
                }
                // When both apply, the preparing text wins over the failure notice, and it is
                // shown in the secondary colour instead of the error colour.
                if (pageIsPreparing || hasRejectedImages) {
                    Spacer(Modifier.height(metrics.scaledDp(8f)))
                    Text(
                        text = stringResource(if (pageIsPreparing) R.string.ui_processing_image else R.string.ui_image_decode_failed),
                        color = if (pageIsPreparing) AirPushColors.textSecondary else Color(0xFFFF7070),
                        fontSize = metrics.scaledSp(12f),
                    )
                }
                Spacer(Modifier.height(metrics.scaledDp(28f)))
                // onSubmit gets the trimmed description and selectedUris; canSubmit has already
                // checked that these equal the prepared URIs.
                AccountPrimaryButton(
                    metrics = metrics,
                    text = stringResource(if (pageIsSubmitting) R.string.ui_submitting else R.string.ui_send),
                    enabled = canSubmit,
                    onClick = { onSubmit(pageOwnerId, description.trim(), selectedUris) },
                )
                Spacer(Modifier.height(metrics.scaledDp(24f)))
            }
        }
    }

    previewAttachment?.let { attachment ->
        val preview by produceState<ImageBitmap?>(null, attachment) { value = loadFeedbackPreviewImage(attachment) }
        Dialog(onDismissRequest = { previewAttachment = null }) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { previewAttachment = null },
                contentAlignment = Alignment.Center,
            ) {
                preview?.let { Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit) }
            }
        }
    }

    // Only success clears the description, by button or by dismissing. A failure keeps the text so
    // it can be sent again after the user acknowledges it.
    when (submissionResult) {
        null -> Unit
        FeedbackSubmissionResult.Success -> AlertDialog(
            onDismissRequest = {
                description = ""
                onAcknowledgeSuccess()
            },
            confirmButton = {
                TextButton(onClick = {
                    description = ""
                    onAcknowledgeSuccess()
                }) { Text(stringResource(R.string.ui_got_it)) }
            },
            text = { Text(stringResource(R.string.ui_feedback_submitted)) },
        )
        is FeedbackSubmissionResult.Failure -> AlertDialog(
            onDismissRequest = onAcknowledgeFailure,
            confirmButton = {
                TextButton(onClick = onAcknowledgeFailure) { Text(stringResource(R.string.ui_confirm)) }
            },
            text = { Text(stringResource(feedbackFailureMessage(submissionResult.code))) },
        )
    }
}

/**
 * Draws one square tile for a selected image. The tile opens the preview only once its attachment
 * exists, while the remove badge follows enabled and so works even while the image is still being
 * prepared.
 */
@Composable
private fun FeedbackImageTile(
    metrics: AirPushLayoutMetrics,
    attachment: FeedbackAttachment?,
    enabled: Boolean,
    onOpen: (FeedbackAttachment) -> Unit,
    onRemove: () -> Unit,
) {
    // A null attachment is still being prepared and shows a spinner in its place.
    val thumbnail by produceState<ImageBitmap?>(null, attachment) { value = loadFeedbackThumbnail(attachment) }
    Box(
        modifier = Modifier
            .size(metrics.scaledDp(72f))
            .clip(FEEDBACK_CARD_SHAPE)
            .background(Color.White)
            .clickable(enabled = attachment != null) { attachment?.let(onOpen) },
        contentAlignment = Alignment.Center,
    ) {
        // A local copy of the delegated state is needed so that the null check smart-casts for
        // Image.
        val bitmap = thumbnail
        // When the attachment exists but its thumbnail has not loaded, or the load gave null, the
        // tile stays plain white with no spinner.
        if (bitmap != null) {
            Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else if (attachment == null) {
            CircularProgressIndicator(modifier = Modifier.size(metrics.scaledDp(22f)), color = FEEDBACK_ACCENT, strokeWidth = 2.dp)
        }
        // The remove badge sits in the top-end corner over the image and is disabled only through
        // enabled, which is off while a submission runs.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(metrics.scaledDp(4f))
                .size(metrics.scaledDp(18f))
                .clip(CircleShape)
                .background(Color(0x80000000))
                .clickable(enabled = enabled, onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Text("×", color = Color.White, fontSize = metrics.scaledSp(12f))
        }
    }
}

/**
 * Codes come from the feedback gateway as "feedback_" plus the reason; any code not listed here
 * shows the general failure.
 */
private fun feedbackFailureMessage(code: String): Int = when {
    code == "feedback_auth_required" -> R.string.ui_feedback_sign_in
    code == "feedback_forbidden" -> R.string.ui_feedback_forbidden
    code == "feedback_rate_limited" -> R.string.ui_feedback_rate_limited
    // Matched by prefix, so every code beginning with feedback_invalid shares one message; the
    // exact matches above are checked first.
    code.startsWith("feedback_invalid") -> R.string.ui_feedback_invalid
    else -> R.string.ui_feedback_failed
}
