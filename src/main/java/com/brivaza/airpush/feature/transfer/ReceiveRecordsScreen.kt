/*
 * Shows the received-file list with a search field, day grouping, multi-select sharing and a
 * delete confirmation dialog. Records come from the caller, which is asked to refresh them on
 * entry; the screen only filters, sorts and groups them. Search text, selection mode, selected ids
 * and dialog visibility are kept as local state. Share and delete hand the selected records back
 * through callbacks, and a delete's outcome returns as success and failure counters whose changes
 * trigger a toast. Small helpers map MIME types to badge colours and instants to local day starts
 * for the headers.
 */
package com.brivaza.airpush.feature.transfer

import android.text.format.Formatter
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle
import com.brivaza.airpush.core.model.ReceivedFile
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * Received files, newest first and grouped by day. A tap opens a record; a long press starts
 * selection, from which records are shared or deleted.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ReceiveRecordsScreen(
    records: List<ReceivedFile>,
    deleteSuccessToken: Long,
    deleteFailureToken: Long,
    onBack: () -> Unit,
    onOpenRecord: (ReceivedFile) -> Unit,
    onRefreshRecords: () -> Unit,
    onConfirmDeleteRecords: (List<ReceivedFile>, Boolean) -> Unit,
    onShareRecords: (List<ReceivedFile>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Needed for the toasts and for file-size formatting, which both take a Context.
    val context = LocalContext.current
    // Search text and selection mode are saveable, so they survive configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    var isSelecting by rememberSaveable { mutableStateOf(false) }
    // Holds ids rather than records, so a refreshed records list still matches the same selection.
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    var isDeleteDialogVisible by remember { mutableStateOf(false) }
    // Tokens already present when the page opens belong to an earlier visit and are not shown.
    val shownSuccessToken = remember { mutableLongStateOf(deleteSuccessToken) }
    val shownFailureToken = remember { mutableLongStateOf(deleteFailureToken) }
    // Both messages are read here because stringResource is composable and cannot be called inside
    // the LaunchedEffect coroutines below.
    val successMessage = stringResource(R.string.transfer_receive_records_delete_success)
    val failureMessage = stringResource(R.string.transfer_receive_records_delete_failed)

    // Runs once when the screen enters composition, asking the caller to reload the records.
    LaunchedEffect(Unit) { onRefreshRecords() }
    // Keyed on the token, so it reruns on every new value, while the first run on entry finds it
    // equal to the stored one and returns. Example: the screen is entered at 3 and a delete
    // finishes with the token at 4. Then 4 is stored, selection mode ends, the selection is
    // cleared and the success toast shows once.
    LaunchedEffect(deleteSuccessToken) {
        if (deleteSuccessToken == shownSuccessToken.longValue) return@LaunchedEffect
        shownSuccessToken.longValue = deleteSuccessToken
        isSelecting = false
        selectedIds = emptySet()
        Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
    }
    // A failure only shows a toast; selection mode and the selected ids stay as they were, so the
    // same records can be acted on again.
    LaunchedEffect(deleteFailureToken) {
        if (deleteFailureToken == shownFailureToken.longValue) return@LaunchedEffect
        shownFailureToken.longValue = deleteFailureToken
        Toast.makeText(context, failureMessage, Toast.LENGTH_SHORT).show()
    }

    // Case-insensitive substring match on the trimmed query, where a blank query keeps every
    // record, then sorted newest first. The query "  IMG " matches "img_01.jpg".
    val visible = records
        .filter { query.isBlank() || it.displayName.contains(query.trim(), ignoreCase = true) }
        .sortedByDescending { it.receivedAtMillis }
    // Only records still listed count as selected, so deleted ones drop out of the selection.
    val selected = records.filter { it.id in selectedIds }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AirPushColors.pageBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AirPushSecondaryPageStyle.TOP_BAR_HEIGHT),
        ) {
            AirPushSecondaryBackNavigation(
                onBack,
                stringResource(R.string.transfer_receive_records_back),
                Color.Unspecified,
                Modifier.align(Alignment.CenterStart),
            )
            Text(
                text = stringResource(R.string.transfer_receive_records_title),
                modifier = Modifier.align(Alignment.Center),
                color = AirPushColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Cancel appears only in selection mode; it leaves that mode and drops every selected
            // id.
            if (isSelecting) {
                Text(
                    text = stringResource(R.string.transfer_receive_records_cancel),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 16.dp)
                        .clickable {
                            isSelecting = false
                            selectedIds = emptySet()
                        },
                    color = AirPushColors.primary,
                    fontSize = 15.sp,
                )
            }
        }
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .height(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(SEARCH_BACKGROUND)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.airpush_receive_records_search),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(8.dp))
            // The placeholder is drawn only while the query is empty, and inner() is always called
            // after it so the editable text sits on top.
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                textStyle = TextStyle(color = AirPushColors.textPrimary, fontSize = 14.sp),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    if (query.isEmpty()) {
                        Text(
                            text = stringResource(R.string.transfer_receive_records_search),
                            color = AirPushColors.textSecondary,
                            fontSize = 14.sp,
                        )
                    }
                    inner()
                },
            )
        }
        // Takes the height left between the search field and the optional action bar.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // An empty records list shows the empty illustration. When records exist but none
            // match the query, a no-results line shows instead.
            when {
                records.isEmpty() -> ReceiveRecordsEmpty(Modifier.align(Alignment.Center))
                visible.isEmpty() -> Text(
                    text = stringResource(R.string.transfer_receive_records_no_results),
                    modifier = Modifier.align(Alignment.Center),
                    color = AirPushColors.textSecondary,
                    fontSize = 14.sp,
                )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // groupBy keeps the order in which keys first appear, and visible is already
                    // newest first, so days come newest first and records within a day keep that
                    // order. Headers are keyed by "day-" plus the day's start millis and rows by
                    // record id, and LazyColumn needs every key to be unique.
                    visible.groupBy { dayStart(it.receivedAtMillis) }.forEach { (day, dayRecords) ->
                        item(key = "day-$day") { DayHeader(day) }
                        // A tap toggles the id while selecting and opens the record otherwise. A
                        // long press enters selection mode and only adds the id, so long-pressing
                        // a selected row keeps it selected.
                        items(dayRecords, key = { it.id }) { record ->
                            ReceiveRecordRow(
                                record = record,
                                isSelecting = isSelecting,
                                isSelected = record.id in selectedIds,
                                modifier = Modifier.combinedClickable(
                                    onClick = {
                                        if (isSelecting) {
                                            // toggle returns a new set, and assigning it to the
                                            // state is what triggers recomposition.
                                            selectedIds = selectedIds.toggle(record.id)
                                        } else {
                                            onOpenRecord(record)
                                        }
                                    },
                                    onLongClick = {
                                        isSelecting = true
                                        selectedIds = selectedIds + record.id
                                    },
                                ),
                            )
                        }
                    }
                }
            }
        }
        // The action bar exists only while selecting.
        if (isSelecting) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Select all works on the visible records only. If every visible record is already
                // selected it removes them, otherwise it adds them, and ids hidden by the search
                // stay untouched. Example: with a and b visible and a and c selected, one press
                // gives a, b, c and a second press gives c.
                val allVisibleSelected = visible.isNotEmpty() && visible.all { it.id in selectedIds }
                CapsuleAction(
                    label = stringResource(R.string.transfer_receive_records_select_all),
                    background = AirPushColors.dialogCancelBackground,
                    contentColor = AirPushColors.dialogCancelText,
                    onClick = {
                        selectedIds = if (allVisibleSelected) {
                            selectedIds - visible.map { it.id }.toSet()
                        } else {
                            selectedIds + visible.map { it.id }
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
                // Share and delete act on selected, which is taken from all records, so a record
                // hidden by the search is still included. Both buttons are disabled when nothing
                // is selected.
                CapsuleAction(
                    label = stringResource(R.string.transfer_receive_records_share),
                    background = AirPushColors.dialogConfirmBackground,
                    contentColor = AirPushColors.dialogConfirmText,
                    onClick = { onShareRecords(selected) },
                    enabled = selected.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                )
                // Delete only opens the confirmation dialog; nothing is removed until the dialog
                // is confirmed.
                CapsuleAction(
                    label = stringResource(R.string.transfer_receive_records_delete),
                    background = DELETE_BACKGROUND,
                    contentColor = Color.White,
                    onClick = { isDeleteDialogVisible = true },
                    enabled = selected.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
    // The dialog sits outside the Column and opens in its own window. Confirming hides it before
    // handing over the selection and the delete-local-files choice. The selection is cleared
    // later, and only if the success token changes.
    if (isDeleteDialogVisible) {
        DeleteRecordsDialog(
            count = selected.size,
            onDismiss = { isDeleteDialogVisible = false },
            onConfirm = { deleteLocalFiles ->
                isDeleteDialogVisible = false
                onConfirmDeleteRecords(selected, deleteLocalFiles)
            },
        )
    }
}

/**
 * Centred illustration with a title and a hint, shown when there are no records at all.
 */
@Composable
private fun ReceiveRecordsEmpty(modifier: Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Image(
            painter = painterResource(R.drawable.airpush_receive_records_empty),
            contentDescription = null,
            modifier = Modifier.size(120.dp),
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.transfer_receive_records_empty),
            color = AirPushColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.transfer_receive_records_empty_hint),
            color = AirPushColors.textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Turns a day's start into Today, Yesterday or a medium-length date in the default locale,
 * comparing it against today's start each time it composes.
 */
@Composable
private fun DayHeader(dayStartMillis: Long) {
    val today = dayStart(System.currentTimeMillis())
    val label = when (dayStartMillis) {
        today -> stringResource(R.string.transfer_receive_records_today)
        // One millisecond before today's midnight lies in yesterday, so its day start is
        // yesterday's midnight; this holds even on days that are not 24 hours long.
        dayStart(today - 1L) -> stringResource(R.string.transfer_receive_records_yesterday)
        else -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(dayStartMillis))
    }
    Text(
        text = label,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 6.dp),
        color = AirPushColors.textSecondary,
        fontSize = 13.sp,
    )
}

/**
 * Draws one record: an optional checkbox, a coloured extension badge, the name and a size-and-time
 * line. Clicks come in through modifier.
 */
@Composable
private fun ReceiveRecordRow(
    record: ReceivedFile,
    isSelecting: Boolean,
    isSelected: Boolean,
    modifier: Modifier,
) {
    val context = LocalContext.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isSelecting) {
            // onCheckedChange = null makes the checkbox display-only, so taps reach the row's own
            // click handling.
            Checkbox(checked = isSelected, onCheckedChange = null)
            Spacer(Modifier.width(8.dp))
        }
        // The badge colour follows the kind derived from the MIME type.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(kindColor(receiveRecordKind(record.mimeType))),
            contentAlignment = Alignment.Center,
        ) {
            // Shows up to four characters after the last dot, upper-cased: "report.final.pdf"
            // gives PDF, and a name with no dot gives an empty badge.
            Text(
                text = record.displayName.substringAfterLast('.', "").take(4).uppercase(),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = record.displayName,
                color = AirPushColors.textPrimary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Shows the size in the platform's short unit format and the receive time in the
            // default short time format, both fed into one formatted string resource.
            Text(
                text = stringResource(
                    R.string.transfer_receive_records_meta,
                    Formatter.formatShortFileSize(context, record.sizeBytes),
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(record.receivedAtMillis)),
                ),
                color = AirPushColors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Confirmation dialog that receives the count to choose its title and reports the checkbox choice
 * on confirm.
 */
@Composable
private fun DeleteRecordsDialog(count: Int, onDismiss: () -> Unit, onConfirm: (Boolean) -> Unit) {
    // Starts unchecked each time the dialog enters composition, since it is kept with remember
    // rather than saved.
    var deleteLocalFiles by remember { mutableStateOf(false) }
    // Back or an outside tap calls onDismiss, the same as Cancel.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White)
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Uses the singular title for exactly one record and the plural one for any other
            // count.
            Text(
                text = stringResource(
                    if (count == 1) R.string.transfer_receive_records_delete_title
                    else R.string.transfer_receive_records_delete_records_title,
                ),
                color = AirPushColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.transfer_receive_records_delete_confirm),
                color = AirPushColors.textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            // The whole row toggles the flag; the checkbox inside only reflects it.
            Row(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clickable { deleteLocalFiles = !deleteLocalFiles },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = deleteLocalFiles, onCheckedChange = null)
                Spacer(Modifier.width(6.dp))
                Text(
                    text = stringResource(R.string.transfer_receive_records_delete_local_file),
                    color = AirPushColors.textPrimary,
                    fontSize = 14.sp,
                )
            }
            Row(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                CapsuleAction(
                    label = stringResource(R.string.transfer_receive_records_cancel),
                    background = AirPushColors.dialogCancelBackground,
                    contentColor = AirPushColors.dialogCancelText,
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                )
                // Passes the current checkbox state; hiding the dialog is left to onConfirm.
                CapsuleAction(
                    label = stringResource(R.string.transfer_receive_records_delete_ok),
                    background = DELETE_BACKGROUND,
                    contentColor = Color.White,
                    onClick = { onConfirm(deleteLocalFiles) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * By the MIME type's top-level type; anything not video, audio or image is a plain file.
 */
internal fun receiveRecordKind(mimeType: String): ReceiveRecordKind = when (mimeType.substringBefore('/').lowercase()) {
    "video" -> ReceiveRecordKind.VIDEO
    "audio" -> ReceiveRecordKind.AUDIO
    "image" -> ReceiveRecordKind.IMAGE
    else -> ReceiveRecordKind.FILE
}

/**
 * One badge colour per kind. The when has no else, so any new ReceiveRecordKind value needs a
 * branch here.
 */
private fun kindColor(kind: ReceiveRecordKind): Color = when (kind) {
    ReceiveRecordKind.VIDEO -> Color(0xFF7A5CFA)
    ReceiveRecordKind.AUDIO -> Color(0xFFFF8A3D)
    ReceiveRecordKind.IMAGE -> Color(0xFF20B26B)
    ReceiveRecordKind.FILE -> Color(0xFF347DFD)
}

/**
 * Local midnight of the day that holds the given instant.
 */
private fun dayStart(millis: Long): Long = Calendar.getInstance().apply {
    // Sets the instant on a Calendar in the default time zone and zeroes the time-of-day fields,
    // so any two instants on the same local day give the same key.
    timeInMillis = millis
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * Returns a new set with the id removed if present and added otherwise: {a, b} toggled with b
 * gives {a}.
 */
private fun Set<String>.toggle(id: String): Set<String> = if (id in this) this - id else this + id

private val SEARCH_BACKGROUND = Color(0xFFF1F3F7)
private val DELETE_BACKGROUND = Color(0xFFFF4D4F)
