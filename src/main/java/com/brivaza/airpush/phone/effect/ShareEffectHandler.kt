/*
 * Turns share-feature effects into status messages and starts invitation, share-code binding and
 * cloud-binding actions on a ShareViewModel. Each cloud action first checks hasCloudConsent;
 * without consent it shows the sensitive disclosure, and confirming runs setCloudConsent before
 * the action continues. Actions go to the view model through onAction, which later emits
 * ShareUiEffect values that handle turns into text for statusSink. Share text can also go to the
 * system chooser or the clipboard.
 */
package com.brivaza.airpush.phone.effect

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.brivaza.airpush.feature.mine.ShareUiAction
import com.brivaza.airpush.feature.mine.ShareUiEffect
import com.brivaza.airpush.feature.mine.ShareViewModel
import com.brivaza.airpush.phone.R
import com.brivaza.airpush.phone.host.StatusSink

/**
 * The constructor takes lambdas instead of values, so consent, binding state, device id and phone
 * name are read fresh on each call rather than fixed when the handler is built.
 */
class ShareEffectHandler(
    private val activity: Activity,
    private val shareViewModel: ShareViewModel,
    private val statusSink: StatusSink,
    private val hasCloudConsent: () -> Boolean,
    private val setCloudConsent: () -> Unit,
    private val isBound: () -> Boolean,
    private val boundDeviceId: () -> String,
    private val rememberedName: () -> String,
    private val phoneName: () -> String,
    private val showSensitiveDisclosure: (
        titleRes: Int,
        messageRes: Int,
        confirmRes: Int,
        onConfirm: () -> Unit,
        onReject: () -> Unit,
    ) -> Unit,
) {

    /**
     * Each effect maps to one localized status string, except InvitationCreated, which leaves the
     * current status unchanged.
     */
    fun handle(effect: ShareUiEffect) {
        when (effect) {
            is ShareUiEffect.InvitationCreated -> Unit
            is ShareUiEffect.InvitationAccepted -> statusSink.setStatus(activity.getString(R.string.share_accept_success))
            is ShareUiEffect.PermissionsUpdated -> statusSink.setStatus(activity.getString(R.string.share_permissions_updated))
            is ShareUiEffect.ShareRevoked -> statusSink.setStatus(activity.getString(R.string.share_revoked))
            is ShareUiEffect.CloudBindingCompleted -> statusSink.setStatus(activity.getString(R.string.cloud_binding_completed))
            // These two cases have no `is`, so they are matched by equality as single instances,
            // while the other branches are type checks that may carry data.
            ShareUiEffect.CloudRelayStarted -> statusSink.setStatus(activity.getString(R.string.cloud_relay_started))
            ShareUiEffect.CloudRelayCompleted -> statusSink.setStatus(activity.getString(R.string.cloud_relay_completed))
            is ShareUiEffect.ShowFailure -> statusSink.setStatus(failureMessage(effect.code))
        }
    }

    fun openShareDevice() {
        // A blank or whitespace-only id becomes null. That way an empty id and an unbound device
        // both lead to the same bind-first message.
        val deviceId = boundDeviceId().takeIf { !it.isBlank() }
        if (!isBound() || deviceId == null) {
            statusSink.setStatus(activity.getString(R.string.ui_share_bind_first))
        } else {
            createInvitationWithDisclosure(deviceId)
        }
    }

    /**
     * When consent is missing, the confirm callback saves consent and then calls this method
     * again, so the second pass goes through the normal path. If hasCloudConsent still returns
     * false after setCloudConsent, the disclosure appears again instead of the invitation being
     * created.
     */
    fun createInvitationWithDisclosure(deviceId: String) {
        if (!hasCloudConsent()) {
            showSensitiveDisclosure(
                R.string.privacy_cloud_title,
                R.string.privacy_cloud_message,
                R.string.privacy_cloud_agree,
                {
                    setCloudConsent()
                    createInvitationWithDisclosure(deviceId)
                },
                { statusSink.setStatus(activity.getString(R.string.privacy_cloud_rejected)) },
            )
            // The disclosure reports the user's choice through callbacks, so nothing is sent now.
            // The action is dispatched only from the confirm callback.
            return
        }
        // The generating status is shown before dispatch. A later effect from handle replaces it
        // with the result or a failure message.
        statusSink.setStatus(activity.getString(R.string.ui_share_generating))
        shareViewModel.onAction(ShareUiAction.CreateInvitation(deviceId))
    }

    /**
     * This follows the same consent-then-retry pattern as createInvitationWithDisclosure, using
     * the share code captured in the callback.
     */
    fun bindByShareCode(code: String) {
        if (!hasCloudConsent()) {
            showSensitiveDisclosure(
                R.string.privacy_cloud_title,
                R.string.privacy_cloud_message,
                R.string.privacy_cloud_agree,
                {
                    setCloudConsent()
                    bindByShareCode(code)
                },
                { statusSink.setStatus(activity.getString(R.string.privacy_cloud_rejected)) },
            )
            return
        }
        statusSink.setStatus(activity.getString(R.string.ui_binding))
        shareViewModel.onAction(ShareUiAction.AcceptInvitation(code))
    }

    /**
     * Unlike the two methods above, the confirm callback dispatches directly instead of
     * re-entering this method, so consent is not checked a second time. phoneName is read when the
     * user confirms.
     */
    fun requestCloudBindingWithDisclosure() {
        if (hasCloudConsent()) {
            shareViewModel.onAction(ShareUiAction.RequestCloudBinding(phoneName()))
        } else {
            showSensitiveDisclosure(
                R.string.privacy_cloud_title,
                R.string.privacy_cloud_message,
                R.string.privacy_cloud_agree,
                {
                    setCloudConsent()
                    shareViewModel.onAction(ShareUiAction.RequestCloudBinding(phoneName()))
                },
                { statusSink.setStatus(activity.getString(R.string.privacy_cloud_rejected)) },
            )
        }
    }

    fun sendShareText(shareText: String) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        val chooser = Intent.createChooser(sendIntent, activity.getString(R.string.ui_share_chooser_title))
        // The chooser leaves out this activity's own component, so the app is not listed as a
        // target for its own share text.
        chooser.putExtra(
            Intent.EXTRA_EXCLUDE_COMPONENTS,
            arrayOf(ComponentName(activity, activity.javaClass)),
        )
        activity.startActivity(chooser)
    }

    fun copyShareText(shareText: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is plain text with a localized label. It replaces whatever was on the clipboard
        // before, and the copied status is set afterward.
        clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.ui_share_clip_label), shareText))
        statusSink.setStatus(activity.getString(R.string.ui_share_copied))
    }

    /**
     * Several codes share one message. For example, "cloud_bind_challenge_invalid" and
     * "cloud_bind_confirm_failed" both give cloud_binding_failed, and both consent codes give
     * privacy_cloud_rejected. Any code not listed falls to the generic failure string.
     */
    private fun failureMessage(code: String): String = when (code) {
        "share_consent_required" -> activity.getString(R.string.privacy_cloud_rejected)
        "share_service_rejected" -> activity.getString(R.string.privacy_cloud_service_rejected)
        "share_invalid_or_expired" -> activity.getString(R.string.share_failure_invalid_invitation)
        "share_device_not_bound" -> activity.getString(R.string.share_failure_device_not_bound)
        "share_not_owner" -> activity.getString(R.string.share_failure_not_owner)
        "share_too_many_bindings" -> activity.getString(R.string.share_failure_too_many)
        "cloud_consent_required" -> activity.getString(R.string.privacy_cloud_rejected)
        "cloud_service_rejected" -> activity.getString(R.string.privacy_cloud_service_rejected)
        "cloud_bind_timeout" -> activity.getString(R.string.cloud_binding_timeout)
        "cloud_bind_challenge_invalid" -> activity.getString(R.string.cloud_binding_failed)
        "cloud_bind_confirm_failed" -> activity.getString(R.string.cloud_binding_failed)
        "cloud_device_not_bound" -> activity.getString(R.string.cloud_device_not_bound)
        "cloud_device_not_connected" -> activity.getString(R.string.cloud_binding_device_not_connected)
        "cloud_auth_required" -> activity.getString(R.string.cloud_relay_auth_required)
        "cloud_not_routed" -> activity.getString(R.string.cloud_relay_not_routed)
        "cloud_forbidden" -> activity.getString(R.string.cloud_relay_forbidden)
        "cloud_content_invalid" -> activity.getString(R.string.cloud_relay_invalid)
        "cloud_retryable" -> activity.getString(R.string.cloud_relay_retryable)
        "share_token_invalid" -> activity.getString(R.string.share_failure_invalid_invitation)
        else -> activity.getString(R.string.share_failure_generic)
    }
}
