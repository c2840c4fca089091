/*
 * Shows one privacy or legal document below a top bar with a back button and a centred title,
 * picking the body by document type. The user agreement is built from paired title and body string
 * resources as a lazy list whose topic links scroll to their sections. SDK licenses go to their
 * own composable, and every other type is parsed from an HTML string resource. The user agreement
 * and HTML bodies end with a publication-details block. Every link ends either in onOpenDocument
 * for in-app documents or in openPrivacyDocumentLink, which lets only https and mailto leave the
 * app and shows a toast on failure.
 */
package com.brivaza.airpush.feature.mine

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle
import kotlinx.coroutines.launch

/**
 * Agreement sections in display order, each a title and body resource pair. Position matters:
 * USER_AGREEMENT_TOPICS refers to entries by index, and each entry's lazy-list index is its
 * position plus one because a single header item comes first.
 */
private val USER_AGREEMENT_SECTIONS = listOf(
    R.string.privacy_agreement_services_title to R.string.privacy_agreement_services_body,
    R.string.privacy_agreement_responsibilities_title to R.string.privacy_agreement_responsibilities_body,
    R.string.privacy_agreement_content_title to R.string.privacy_agreement_content_body,
    R.string.privacy_agreement_privacy_title to R.string.privacy_agreement_privacy_body,
    R.string.privacy_agreement_limits_title to R.string.privacy_agreement_limits_body,
    R.string.privacy_agreement_changes_title to R.string.privacy_agreement_changes_body,
    R.string.privacy_agreement_contact_title to R.string.privacy_agreement_contact_body,
)

/**
 * Each pair is an index into USER_AGREEMENT_SECTIONS and a summary resource; the index supplies
 * both the link label and the scroll target. For example 4 picks the limits section's title, and
 * its link scrolls to lazy index 5. Indices must stay below the sections list size, and reordering
 * the sections silently retargets these links.
 */
private val USER_AGREEMENT_TOPICS = listOf(
    0 to R.string.privacy_agreement_services_summary,
    1 to R.string.privacy_agreement_responsibilities_summary,
    2 to R.string.privacy_agreement_content_summary,
    4 to R.string.privacy_agreement_limits_summary,
)

/**
 * The modifier has no default, so callers must pass one; it is applied to the outer column, and
 * inner bodies get fresh fillMaxSize modifiers.
 */
@Composable
fun PrivacyDocumentScreen(
    documentType: PrivacyDocumentType,
    publicationDetails: PrivacyPublicationDetails,
    onBack: () -> Unit,
    onOpenDocument: (PrivacyDocumentType) -> Unit,
    modifier: Modifier,
) {
    // Exhaustive over the enum, so adding a document type fails compilation here until it gets a
    // title.
    val title = stringResource(
        when (documentType) {
            PrivacyDocumentType.USER_AGREEMENT -> R.string.privacy_center_user_agreement
            PrivacyDocumentType.PRIVACY_POLICY -> R.string.privacy_center_privacy_policy
            PrivacyDocumentType.LEGAL_STATEMENT -> R.string.privacy_center_legal_statement
            PrivacyDocumentType.THIRD_PARTY_STATEMENT -> R.string.privacy_center_third_party
            PrivacyDocumentType.PERMISSION_DESCRIPTION -> R.string.privacy_center_permission_description
            PrivacyDocumentType.SDK_LICENSES -> R.string.privacy_sdk_licenses_title
        },
    )
    // Only the else branch below reads this value, through requireNotNull; SDK_LICENSES maps to
    // null but has its own branch, so that null never reaches requireNotNull.
    val htmlBodyRes = when (documentType) {
        PrivacyDocumentType.USER_AGREEMENT -> R.string.privacy_doc_user_agreement_full_body
        PrivacyDocumentType.PRIVACY_POLICY -> R.string.privacy_doc_privacy_policy_html_body
        PrivacyDocumentType.LEGAL_STATEMENT -> R.string.privacy_doc_legal_statement_html_body
        PrivacyDocumentType.THIRD_PARTY_STATEMENT -> R.string.privacy_doc_third_party_html_body
        PrivacyDocumentType.PERMISSION_DESCRIPTION -> R.string.privacy_doc_permission_description_html_body
        PrivacyDocumentType.SDK_LICENSES -> null
    }

    Column(
        modifier = modifier.background(AirPushColors.pageBackground),
    ) {
        // The bar height is added after the status bar inset, so the bar sits below the system
        // bar. The title is centred across the full width, not in the space beside the back
        // button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(AirPushSecondaryPageStyle.TOP_BAR_HEIGHT),
            contentAlignment = Alignment.TopStart,
        ) {
            AirPushSecondaryBackNavigation(
                onBack = onBack,
                contentDescription = stringResource(R.string.profile_back),
                Color.Unspecified,
                modifier = Modifier.align(Alignment.TopStart),
            )
            Text(
                text = title,
                modifier = Modifier.align(Alignment.Center),
                color = AirPushColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 20.dp),
            thickness = 1.dp,
            color = Color(0xFFE8E9EC),
        )
        // USER_AGREEMENT and SDK_LICENSES have dedicated layouts; each other type shows its HTML
        // body followed by publication details.
        when (documentType) {
            PrivacyDocumentType.USER_AGREEMENT -> UserAgreementContents(
                publicationDetails = publicationDetails,
                onOpenDocument = onOpenDocument,
                modifier = Modifier.fillMaxSize(),
            )
            // The navigation bar inset is added here, whereas the other branches add it inside
            // their own composables. No publication details are shown for this type.
            PrivacyDocumentType.SDK_LICENSES -> SdkLicenseDocument(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
            )
            else -> PrivacyDocumentBody(
                htmlBody = stringResource(requireNotNull(htmlBodyRes)),
                publicationDetails = publicationDetails,
                onOpenDocument = onOpenDocument,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Lazy list with one header item (overview, topic links and privacy notice), then one item per
 * section in order, then publication details. Topic clicks animate a scroll to their section
 * through the shared list state.
 */
@Composable
private fun UserAgreementContents(
    publicationDetails: PrivacyPublicationDetails,
    onOpenDocument: (PrivacyDocumentType) -> Unit,
    modifier: Modifier,
) {
    // Held here so the link click handlers, built inside the header item, can scroll the same list
    // that renders the sections.
    val listState = rememberLazyListState()
    // animateScrollToItem is a suspend function and the click listeners are plain lambdas, so each
    // click launches it in this composition-bound scope.
    val coroutineScope = rememberCoroutineScope()
    LazyColumn(
        modifier = modifier.navigationBarsPadding(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 20.dp),
    ) {
        // The entire header is a single item, which is what makes section i land at lazy index i +
        // 1.
        item(key = 0) {
            Text(
                text = stringResource(R.string.privacy_agreement_overview_title),
                color = AirPushColors.textPrimary,
                fontSize = 15.sp,
                lineHeight = 23.sp,
                fontWeight = FontWeight.Medium,
            )
            AgreementParagraph(stringResource(R.string.privacy_agreement_overview_body))
            AgreementParagraph(stringResource(R.string.privacy_agreement_topics_intro))
            USER_AGREEMENT_TOPICS.forEach { (sectionIndex, summaryRes) ->
                val title = stringResource(USER_AGREEMENT_SECTIONS[sectionIndex].first)
                val summary = stringResource(summaryRes)
                // The label links to its section and is followed by the plain summary text; the
                // tag is the section index as a string.
                val paragraph = buildAnnotatedString {
                    appendAgreementLink(
                        label = title,
                        tag = sectionIndex.toString(),
                        onClick = {
                            coroutineScope.launch {
                                // The +1 skips the header item; topic 0 scrolls to index 1, the
                                // first section.
                                listState.animateScrollToItem(sectionIndex + 1)
                            }
                        },
                    )
                    append(summary)
                }
                // The bullet has a fixed 18dp column and the text takes the remaining weight, so
                // wrapped lines align under the first line rather than under the bullet.
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = "•",
                        modifier = Modifier.width(18.dp),
                        color = AirPushColors.textPrimary,
                        fontSize = 15.sp,
                        lineHeight = 23.sp,
                    )
                    Text(
                        text = paragraph,
                        modifier = Modifier.weight(1f),
                        color = AirPushColors.textPrimary,
                        fontSize = 15.sp,
                        lineHeight = 23.sp,
                    )
                }
            }
            val privacyPrefix = stringResource(R.string.privacy_agreement_privacy_prefix)
            val privacyLabel = stringResource(R.string.privacy_center_privacy_policy)
            val privacySuffix = stringResource(R.string.privacy_agreement_privacy_suffix)
            // Prefix, linked label and suffix form one sentence. Unlike topic links, this link
            // leaves the page through onOpenDocument with PRIVACY_POLICY rather than scrolling.
            val privacyNotice = buildAnnotatedString {
                append(privacyPrefix)
                appendAgreementLink(
                    label = privacyLabel,
                    tag = PrivacyDocumentType.PRIVACY_POLICY.name,
                    onClick = { onOpenDocument(PrivacyDocumentType.PRIVACY_POLICY) },
                )
                append(privacySuffix)
            }
            Text(
                text = privacyNotice,
                modifier = Modifier.padding(top = 8.dp),
                color = AirPushColors.textPrimary,
                fontSize = 15.sp,
                lineHeight = 23.sp,
            )
        }
        // Keyed by the title resource id, so two sections must not share a title resource.
        items(
            USER_AGREEMENT_SECTIONS,
            key = { it.first },
        ) { (titleRes, bodyRes) ->
            Column(modifier = Modifier.padding(top = 24.dp)) {
                Text(
                    text = stringResource(titleRes),
                    color = AirPushColors.textPrimary,
                    fontSize = 15.sp,
                    lineHeight = 23.sp,
                    fontWeight = FontWeight.Medium,
                )
                AgreementParagraph(stringResource(bodyRes))
            }
        }
        // A string key, kept apart from the header's Int key and the sections' resource-id keys.
        item(key = "publication-details") {
            PrivacyPublicationContents(
                publicationDetails = publicationDetails,
                modifier = Modifier.padding(top = 24.dp),
            )
        }
    }
}

/**
 * Common body style with a 6dp top gap, used for agreement text and the publication details
 * paragraph.
 */
@Composable
private fun AgreementParagraph(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 6.dp),
        color = AirPushColors.textPrimary,
        fontSize = 15.sp,
        lineHeight = 23.sp,
    )
}

/**
 * Appends label as a clickable, underlined link. The tag only labels the annotation, and the
 * listener ignores the annotation it receives and just runs onClick.
 */
private fun AnnotatedString.Builder.appendAgreementLink(
    label: String,
    tag: String,
    onClick: () -> Unit,
) {
    val annotation = LinkAnnotation.Clickable(
        tag = tag,
        styles = TextLinkStyles(
            style = SpanStyle(
                color = AirPushColors.textPrimary,
                textDecoration = TextDecoration.Underline,
            ),
        ),
        linkInteractionListener = { onClick() },
    )
    // pushLink returns the style-stack index, and pop(index) in finally closes the link even if
    // append throws, so later appended text never inherits the link.
    val index = pushLink(annotation)
    try {
        append(label)
    } finally {
        pop(index)
    }
}

@Composable
private fun PrivacyDocumentBody(
    htmlBody: String,
    publicationDetails: PrivacyPublicationDetails,
    onOpenDocument: (PrivacyDocumentType) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // The parsed text is rebuilt only when one of these keys changes. All four are captured by the
    // listener, so leaving one out would keep a stale callback, context or handler.
    val body = remember(htmlBody, onOpenDocument, context, uriHandler) {
        AnnotatedString.fromHtml(
            htmlString = htmlBody,
            linkStyles = TextLinkStyles(
                style = SpanStyle(
                    color = AirPushColors.textPrimary,
                    textDecoration = TextDecoration.Underline,
                ),
            ),
            linkInteractionListener = { annotation ->
                val linkUrl = (annotation as? LinkAnnotation.Url)?.url.orEmpty()
                // In-app document links use the airpush://document/<TYPE> form
                val documentType = PrivacyDocumentType.entries.firstOrNull { documentType ->
                    linkUrl == "airpush://document/${documentType.name}"
                }
                if (documentType == null) {
                    openPrivacyDocumentLink(context, uriHandler, linkUrl)
                } else {
                    // In-app documents are handed to the caller's navigation instead of being
                    // opened as URIs.
                    onOpenDocument(documentType)
                }
            },
        )
    }
    // The navigation bar inset is applied outside the scroll, and the 20dp padding inside it, so
    // the padding scrolls with the content.
    Column(
        modifier = modifier
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        Text(
            text = body,
            color = AirPushColors.textPrimary,
            fontSize = 15.sp,
            lineHeight = 23.sp,
        )
        PrivacyPublicationContents(
            publicationDetails = publicationDetails,
            modifier = Modifier.padding(top = 24.dp),
        )
    }
}

/**
 * Heading, a formatted details paragraph and up to three links. Each link appears only when its
 * approved value is non-null.
 */
@Composable
private fun PrivacyPublicationContents(
    publicationDetails: PrivacyPublicationDetails,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // The placeholder is passed to displayValues for fields without a value; the result is spread
    // as format arguments, so its count and order follow the format string's placeholders.
    val notConfigured = stringResource(R.string.privacy_publication_not_configured)
    val displayValues = publicationDetails.displayValues(notConfigured)
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.privacy_publication_title),
            color = AirPushColors.textPrimary,
            fontSize = 15.sp,
            lineHeight = 23.sp,
            fontWeight = FontWeight.SemiBold,
        )
        AgreementParagraph(
            stringResource(
                R.string.privacy_publication_details_format,
                *displayValues,
            ),
        )
        // listOfNotNull drops absent links, so with only an approved email exactly one mailto link
        // is shown. The email is wrapped with Uri.fromParts, which encodes the address into a
        // mailto URI.
        listOfNotNull(
            publicationDetails.approvedContactEmail()?.let { email ->
                R.string.privacy_publication_email_link to Uri.fromParts("mailto", email, null).toString()
            },
            publicationDetails.approvedPolicyUrl()?.let { url ->
                R.string.privacy_publication_policy_link to url
            },
            publicationDetails.approvedAccountDeletionUrl()?.let { url ->
                R.string.privacy_publication_deletion_link to url
            },
        ).forEach { (labelRes, linkUrl) ->
            val label = stringResource(labelRes)
            Text(
                text = buildAnnotatedString {
                    // The tag is the target URL itself; the click goes through the same scheme
                    // check as HTML links.
                    appendAgreementLink(
                        label = label,
                        tag = linkUrl,
                        onClick = {
                            openPrivacyDocumentLink(context, uriHandler, linkUrl)
                        },
                    )
                },
                modifier = Modifier.padding(top = 8.dp),
                color = AirPushColors.textPrimary,
                fontSize = 15.sp,
                lineHeight = 23.sp,
            )
        }
    }
}

/**
 * Opens url externally only when its scheme is https or mailto, compared case-insensitively. Any
 * other scheme makes require throw IllegalArgumentException, which is caught along with any
 * RuntimeException from openUri. Either failure leads to a log line and a short toast.
 */
private fun openPrivacyDocumentLink(
    context: Context,
    uriHandler: UriHandler,
    url: String,
) {
    try {
        // Only https and mailto links may leave the app
        val scheme = Uri.parse(url).scheme
        require(scheme.equals("https", ignoreCase = true) || scheme.equals("mailto", ignoreCase = true))
        uriHandler.openUri(url)
    } catch (error: RuntimeException) {
        // Only the exception class name is logged; the URL itself never reaches the log.
        Log.w("AirPushPrivacy", "event=privacy_document_link_failed reason=${error.javaClass.simpleName}")
        Toast.makeText(
            context,
            R.string.privacy_document_link_open_failed,
            Toast.LENGTH_SHORT,
        ).show()
    }
}
