/*
 * Resets the change-password UI to idle by clearing the submitting flag, the link-sent flag and
 * the error message.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableState

internal suspend fun clearChangePasswordState(
    isChangePasswordSubmitting: MutableState<Boolean>,
    isChangePasswordLinkSent: MutableState<Boolean>,
    changePasswordError: MutableState<String?>
) {
    isChangePasswordSubmitting.value = false
    isChangePasswordLinkSent.value = false
    changePasswordError.value = null
}
