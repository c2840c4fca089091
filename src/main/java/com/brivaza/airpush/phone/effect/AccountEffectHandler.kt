/*
 * Turns each account effect into host-side actions: it starts Google sign-in, reports a completed
 * login's email, and, on logout or account deletion, clears the session and posts a localized
 * message through the StatusSink. Several effects, such as code-sent, password-reset and failure
 * effects, are consumed here with no action.
 */
package com.brivaza.airpush.phone.effect

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import com.brivaza.airpush.feature.mine.AccountUiEffect
import com.brivaza.airpush.phone.R
import com.brivaza.airpush.phone.account.GoogleAuth
import com.brivaza.airpush.phone.host.StatusSink
import kotlinx.coroutines.launch

/**
 * Realizes account/auth one-shots.
 */
class AccountEffectHandler(
    private val activity: Activity,
    private val scope: LifecycleCoroutineScope,
    private val statusSink: StatusSink,
    private val launchGoogleSignIn: () -> Unit,
    private val onLoginCompleted: (email: String?) -> Unit,
    private val onSessionCleared: () -> Unit,
) {
    /**
     * The when covers every listed effect, and each branch runs synchronously on the caller's
     * thread except the credential clearing on logout.
     */
    fun handle(effect: AccountUiEffect) {
        when (effect) {
            AccountUiEffect.LaunchGoogleSignIn -> launchGoogleSignIn()
            is AccountUiEffect.EmailCodeSent -> Unit
            is AccountUiEffect.RegistrationCodeSent -> Unit
            is AccountUiEffect.LoginCompleted ->
                onLoginCompleted(effect.email)
            AccountUiEffect.LogoutCompleted -> {
                // The clearing runs in the lifecycle scope, so onSessionCleared and the status
                // message happen before it finishes, and it stops if that scope is cancelled.
                scope.launch { GoogleAuth.clearCredentialState(activity) }
                onSessionCleared()
                statusSink.setStatus(activity.getString(R.string.ui_logged_out))
            }
            // Unlike logout, deletion leaves Google credential state untouched and only clears the
            // session.
            AccountUiEffect.AccountDeleted -> {
                onSessionCleared()
                statusSink.setStatus(activity.getString(R.string.privacy_account_delete_success))
            }
            // Only reported while the activity is alive and at least started.
            is AccountUiEffect.AccountDeletionFailed -> {
                // If the activity is not a LifecycleOwner, the safe-call chain yields null, which
                // is not true, so the failure is silently dropped.
                if (!activity.isFinishing && !activity.isDestroyed &&
                    (activity as? LifecycleOwner)?.lifecycle?.currentState
                        ?.isAtLeast(Lifecycle.State.STARTED) == true
                ) {
                    statusSink.setStatus(
                        activity.getString(R.string.privacy_account_delete_failed)
                    )
                }
            }
            is AccountUiEffect.PasswordResetRequested,
            is AccountUiEffect.PasswordResetFailed,
            -> Unit
            AccountUiEffect.GoogleAccountLinkRequired -> Unit
            is AccountUiEffect.GoogleFailure -> Unit
            is AccountUiEffect.ShowFailure -> Unit
        }
    }
}
