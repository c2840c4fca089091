/*
 * Holds the Compose-observable state for the privacy and permission prompts: sensitive disclosure,
 * privacy text, confirm action, permission status, settings redirect, the first privacy summary
 * and an account-deletion progress flag. Each show method builds a UI model whose callbacks clear
 * that same slot before running the caller's callback, so the composable reading these properties
 * only renders and invokes them. Only this class can write the properties. Each slot holds one
 * prompt, and a new show call replaces the previous one. Sensitive disclosures also carry a
 * generation number, so callbacks from a replaced or cancelled disclosure do nothing.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PrivacyUiHost {
    var sensitiveDisclosure by mutableStateOf<SensitiveDisclosureUi?>(null)
        private set

    var privacyText by mutableStateOf<PrivacyTextUi?>(null)
        private set

    var confirmAction by mutableStateOf<ConfirmActionUi?>(null)
        private set

    var isAccountDeletionInProgress by mutableStateOf(false)
        private set

    var permissionStatus by mutableStateOf<PermissionStatusUi?>(null)
        private set

    var firstPrivacySummaryVisible by mutableStateOf(false)
        private set

    var settingsRedirect by mutableStateOf<SettingsRedirectUi?>(null)
        private set

    /**
     * Raised on every show, agree, reject and cancel of a disclosure. A callback acts only while
     * the value it captured is still current. For example, showing A captures 1 and then showing B
     * captures 2, so A's onAgree compares 1 to 2 and does nothing.
     */
    private var sensitiveDisclosureGeneration: Long = 0L

    fun showSensitiveDisclosure(
        titleRes: Int,
        message: CharSequence,
        positiveRes: Int,
        onAgree: () -> Unit,
        onReject: () -> Unit,
    ) {
        // Raised before capture, so this disclosure's callbacks are tied to a value no earlier
        // disclosure holds.
        sensitiveDisclosureGeneration += 1L
        val generation = sensitiveDisclosureGeneration
        sensitiveDisclosure =
            SensitiveDisclosureUi(
                titleRes = titleRes,
                message = message.toString(),
                positiveRes = positiveRes,
                onAgree = {
                    if (generation == sensitiveDisclosureGeneration) {
                        // Raised before clearing, so a second tap on either button of the same
                        // model sees a stale generation and is ignored. For example, agree moves
                        // the value from 1 to 2, and a later reject still holds 1.
                        sensitiveDisclosureGeneration += 1L
                        sensitiveDisclosure = null
                        // The caller's callback runs after the slot is cleared, so it can show a
                        // new disclosure without that disclosure being nulled afterwards.
                        onAgree()
                    }
                },
                onReject = {
                    if (generation == sensitiveDisclosureGeneration) {
                        sensitiveDisclosureGeneration += 1L
                        sensitiveDisclosure = null
                        onReject()
                    }
                },
            )
    }

    /**
     * The message resource is resolved once, at show time, and the result is passed to the
     * CharSequence overload.
     */
    fun showSensitiveDisclosure(
        titleRes: Int,
        messageRes: Int,
        positiveRes: Int,
        resolveMessage: (Int) -> String,
        onAgree: () -> Unit,
        onReject: () -> Unit,
    ) {
        showSensitiveDisclosure(
            titleRes = titleRes,
            message = resolveMessage(messageRes),
            positiveRes = positiveRes,
            onAgree = onAgree,
            onReject = onReject,
        )
    }

    /**
     * Closes the current disclosure without calling onAgree or onReject, and turns its pending
     * callbacks into no-ops.
     */
    fun cancelSensitiveDisclosure() {
        sensitiveDisclosureGeneration += 1L
        sensitiveDisclosure = null
    }

    fun showPrivacyText(
        titleRes: Int,
        message: CharSequence,
    ) {
        // Replaces any text already shown; onDismiss only nulls the slot.
        privacyText =
            PrivacyTextUi(
                titleRes = titleRes,
                message = message.toString(),
                onDismiss = { privacyText = null },
            )
    }

    fun showConfirmAction(
        titleRes: Int,
        messageRes: Int,
        confirmRes: Int,
        isMoreFeaturesStyle: Boolean,
        onConfirm: () -> Unit,
        onCancel: (() -> Unit)? = null,
        shouldKeepActionsVisible: Boolean = false,
    ) {
        // Both confirm and dismiss clear the slot first. Dismiss then runs onCancel only if one
        // was given.
        confirmAction =
            ConfirmActionUi(
                titleRes = titleRes,
                messageRes = messageRes,
                confirmRes = confirmRes,
                isMoreFeaturesStyle = isMoreFeaturesStyle,
                shouldKeepActionsVisible = shouldKeepActionsVisible,
                onConfirm = {
                    confirmAction = null
                    onConfirm()
                },
                onDismiss = {
                    confirmAction = null
                    onCancel?.invoke()
                },
            )
    }

    fun setAccountDeletionProgress(isInProgress: Boolean) {
        isAccountDeletionInProgress = isInProgress
    }

    fun showPermissionStatus(
        message: String,
        onOpenSettings: () -> Unit,
    ) {
        // Opening settings clears the prompt and then runs the caller's action, while dismiss only
        // clears it.
        permissionStatus =
            PermissionStatusUi(
                message = message,
                onOpenSettings = {
                    permissionStatus = null
                    onOpenSettings()
                },
                onDismiss = { permissionStatus = null },
            )
    }

    fun showFirstPrivacySummary() {
        firstPrivacySummaryVisible = true
    }

    fun dismissFirstPrivacySummary() {
        firstPrivacySummaryVisible = false
    }

    fun showSettingsRedirect(
        titleRes: Int,
        message: String,
        onOpenSettings: () -> Unit,
        confirmRes: Int,
    ) {
        settingsRedirect =
            SettingsRedirectUi(
                titleRes = titleRes,
                message = message,
                confirmRes = confirmRes,
                onOpenSettings = {
                    settingsRedirect = null
                    onOpenSettings()
                },
                onDismiss = { settingsRedirect = null },
            )
    }
}
