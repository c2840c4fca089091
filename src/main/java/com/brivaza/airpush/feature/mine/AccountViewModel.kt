/*
 * Turns account screen actions into calls to the sign-in, registration, password-reset, logout and
 * deletion use cases, and publishes the results as a state flow plus a stream of one-off effects.
 * Each action starts its own coroutine, but a shared mutex runs the handlers one at a time. A
 * handler sets isLoading, calls its use case with a new trace ID, then clears isLoading and emits
 * an effect. The session part of the state is copied from the observed session flow, not from the
 * handlers. A Google link-required failure stores the Google token, and the next successful
 * password sign-in uses it and then clears it.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.AuthenticateEmailUseCase
import com.brivaza.airpush.domain.AuthenticateGoogleUseCase
import com.brivaza.airpush.domain.AuthenticatePasswordAndLinkGoogleUseCase
import com.brivaza.airpush.domain.AuthenticatePasswordUseCase
import com.brivaza.airpush.domain.CompleteRegistrationUseCase
import com.brivaza.airpush.domain.DeleteAccountUseCase
import com.brivaza.airpush.domain.LogoutAccountUseCase
import com.brivaza.airpush.domain.ObserveAccountSessionUseCase
import com.brivaza.airpush.domain.RequestPasswordResetUseCase
import com.brivaza.airpush.domain.RequestRegistrationCodeUseCase
import com.brivaza.airpush.domain.SendEmailCodeUseCase
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountViewModel(
    observeAccountSessionUseCase: ObserveAccountSessionUseCase,
    private val authenticateGoogleUseCase: AuthenticateGoogleUseCase,
    private val sendEmailCodeUseCase: SendEmailCodeUseCase,
    private val authenticateEmailUseCase: AuthenticateEmailUseCase,
    private val authenticatePasswordUseCase: AuthenticatePasswordUseCase,
    private val authenticatePasswordAndLinkGoogleUseCase: AuthenticatePasswordAndLinkGoogleUseCase,
    private val requestRegistrationCodeUseCase: RequestRegistrationCodeUseCase,
    private val completeRegistrationUseCase: CompleteRegistrationUseCase,
    private val requestPasswordResetUseCase: RequestPasswordResetUseCase,
    private val logoutAccountUseCase: LogoutAccountUseCase,
    private val deleteAccountUseCase: DeleteAccountUseCase,
) : ViewModel() {
    /**
     * Called once at construction. Its current value seeds the UI state and is read again by the
     * deletion guard, and collecting it keeps the session in the UI state current.
     */
    private val accountSessionState = observeAccountSessionUseCase()
    /**
     * Actions wait for this lock instead of running together, so isLoading and
     * pendingGoogleIdToken are changed by only one handler at a time.
     */
    private val actionMutex = Mutex()
    /**
     * Set only when Google sign-in reports that linking is required. While it is non-null,
     * password sign-in goes through the link use case instead. It is cleared only by a successful
     * password sign-in, so a failed attempt keeps it for the next retry.
     */
    private var pendingGoogleIdToken: String? = null
    private val mutableUiState = MutableStateFlow(AccountUiState(session = accountSessionState.value, isLoading = false))
    /**
     * With no replay, effects emitted while nothing collects are dropped. The buffer of 8 lets
     * emit return without suspending while a slow collector catches up.
     */
    private val mutableUiEffect = MutableSharedFlow<AccountUiEffect>(extraBufferCapacity = 8)
    /**
     * Set when a deletion is queued and reset when its coroutine ends, so rapid repeated delete
     * taps produce a single deletion.
     */
    private val isAccountDeletionQueued = AtomicBoolean(false)

    val uiState: StateFlow<AccountUiState> = mutableUiState.asStateFlow()
    val uiEffect: SharedFlow<AccountUiEffect> = mutableUiEffect.asSharedFlow()

    init {
        viewModelScope.launch {
            // copy changes only the session, so a handler's isLoading value is kept when the
            // session changes mid-operation.
            accountSessionState.collect { session ->
                mutableUiState.value = mutableUiState.value.copy(session = session)
            }
        }
    }

    fun onAction(action: AccountUiAction) {
        // Records which account the delete was requested for, at dispatch time and before waiting
        // for the lock.
        val deletionAccountId = if (action == AccountUiAction.DeleteAccount) {
            accountSessionState.value?.accountId
        } else {
            null
        }
        // The delete is dropped when there is no signed-in account or its ID is blank, or when a
        // deletion is already queued. Because of short-circuiting, a blank ID never reaches
        // compareAndSet, so the flag stays false. compareAndSet moves false to true atomically, so
        // only one of two racing taps gets through.
        if (action == AccountUiAction.DeleteAccount &&
            (deletionAccountId.isNullOrBlank() || !isAccountDeletionQueued.compareAndSet(false, true))
        ) {
            return
        }
        viewModelScope.launch {
            try {
                actionMutex.withLock {
                    // Skip the deletion if the signed-in account changed while waiting for the lock.
                    if (action == AccountUiAction.DeleteAccount &&
                        accountSessionState.value?.accountId != deletionAccountId
                    ) {
                        // This exits only the locked block. The finally below still runs and
                        // resets the deletion flag.
                        return@withLock
                    }
                    when (action) {
                        AccountUiAction.RequestGoogleSignIn ->
                            mutableUiEffect.emit(AccountUiEffect.LaunchGoogleSignIn)
                        is AccountUiAction.SubmitGoogleCredential ->
                            authenticateGoogle(action)
                        is AccountUiAction.SendEmailCode -> sendEmailCode(action.email)
                        is AccountUiAction.AuthenticateEmail ->
                            authenticateEmail(action.email, action.code)
                        is AccountUiAction.AuthenticatePassword ->
                            authenticatePassword(action)
                        is AccountUiAction.RequestRegistrationCode -> requestRegistrationCode(action)
                        is AccountUiAction.CompleteRegistration -> completeRegistration(action)
                        is AccountUiAction.RequestPasswordReset -> requestPasswordReset(action)
                        is AccountUiAction.ReportGoogleFailure ->
                            applyGoogleFailure("account_google_${action.code}")
                        AccountUiAction.Logout -> logout()
                        AccountUiAction.DeleteAccount -> deleteAccount()
                    }
                }
            } finally {
                // Runs on normal completion, on an early return and on cancellation, so the flag
                // never stays set and later deletions are not blocked.
                if (action == AccountUiAction.DeleteAccount) {
                    isAccountDeletionQueued.set(false)
                }
            }
        }
    }

    private suspend fun authenticateGoogle(action: AccountUiAction.SubmitGoogleCredential) {
        mutableUiState.value = mutableUiState.value.copy(isLoading = true)
        val result = authenticateGoogleUseCase(
            action.idToken,
            action.fallbackSession,
            traceId("google"),
        )
        when {
            // This failure is not shown as an error. The ID token is kept, loading ends and the UI
            // is asked to collect a password so the accounts can be linked.
            result is OperationResult.Failure &&
                result.failure.code == "account_airpush_account_link_required" -> {
                pendingGoogleIdToken = action.idToken
                mutableUiState.value = mutableUiState.value.copy(isLoading = false)
                mutableUiEffect.emit(AccountUiEffect.GoogleAccountLinkRequired)
            }
            // Other Google failures use the Google-specific effect instead of the generic
            // ShowFailure.
            result is OperationResult.Failure -> applyGoogleFailure(result.failure.code)
            else -> applyAuthenticationResult(result)
        }
    }

    private suspend fun sendEmailCode(email: String) {
        mutableUiState.value = mutableUiState.value.copy(isLoading = true)
        // On success, the email is passed back in the effect so the UI can show where the code
        // went.
        when (val result = sendEmailCodeUseCase(email, traceId("email-code"))) {
            is OperationResult.Success -> {
                mutableUiState.value = mutableUiState.value.copy(isLoading = false)
                mutableUiEffect.emit(AccountUiEffect.EmailCodeSent(email))
            }
            is OperationResult.Failure -> applyFailure(result.failure.code)
        }
    }

    private suspend fun requestPasswordReset(action: AccountUiAction.RequestPasswordReset) {
        mutableUiState.value = mutableUiState.value.copy(isLoading = true)
        when (
            val result = requestPasswordResetUseCase(
                action.email,
                action.idempotencyKey,
                traceId("password-reset"),
            )
        ) {
            is OperationResult.Success -> {
                mutableUiState.value = mutableUiState.value.copy(isLoading = false)
                mutableUiEffect.emit(AccountUiEffect.PasswordResetRequested(action.email))
            }
            is OperationResult.Failure -> {
                mutableUiState.value = mutableUiState.value.copy(isLoading = false)
                mutableUiEffect.emit(AccountUiEffect.PasswordResetFailed(result.failure.code))
            }
        }
    }

    private suspend fun authenticateEmail(email: String, code: String) {
        mutableUiState.value = mutableUiState.value.copy(isLoading = true)
        // Email-code sign-in reports through the same path as password and registration sign-in.
        applyAuthenticationResult(authenticateEmailUseCase(email, code, traceId("email")))
    }

    private suspend fun authenticatePassword(action: AccountUiAction.AuthenticatePassword) {
        mutableUiState.value = mutableUiState.value.copy(isLoading = true)
        // Reads the pending token once, so the choice of use case and the token passed to it come
        // from the same value.
        val googleIdToken = pendingGoogleIdToken
        val result = if (googleIdToken == null) {
            authenticatePasswordUseCase(
                action.email,
                action.password,
                action.idempotencyKey,
                traceId("password"),
            )
        } else {
            // The caller's idempotency key is reused, while the extra argument is a new random
            // UUID on every attempt.
            authenticatePasswordAndLinkGoogleUseCase(
                action.email,
                action.password,
                action.idempotencyKey,
                googleIdToken,
                UUID.randomUUID().toString(),
                traceId("google-link"),
            )
        }
        // Only success consumes the token. On failure it is left in place and a retry links it
        // again.
        if (result is OperationResult.Success) {
            pendingGoogleIdToken = null
        }
        applyAuthenticationResult(result)
    }

    private suspend fun requestRegistrationCode(
        action: AccountUiAction.RequestRegistrationCode,
    ) {
        mutableUiState.value = mutableUiState.value.copy(isLoading = true)
        when (
            val result = requestRegistrationCodeUseCase(
                action.email,
                action.password,
                action.idempotencyKey,
                traceId("registration-code"),
            )
        ) {
            is OperationResult.Success -> {
                mutableUiState.value = mutableUiState.value.copy(isLoading = false)
                // The challenge ID and resend delay are passed on so the UI can run
                // CompleteRegistration and wait before resending.
                mutableUiEffect.emit(
                    AccountUiEffect.RegistrationCodeSent(
                        challengeId = result.value.challengeId,
                        resendAfterSeconds = result.value.resendAfterSeconds,
                    ),
                )
            }
            is OperationResult.Failure -> applyFailure(result.failure.code)
        }
    }

    private suspend fun completeRegistration(action: AccountUiAction.CompleteRegistration) {
        mutableUiState.value = mutableUiState.value.copy(isLoading = true)
        applyAuthenticationResult(
            completeRegistrationUseCase(
                action.challengeId,
                action.code,
                action.idempotencyKey,
                traceId("registration"),
            ),
        )
    }

    private suspend fun logout() {
        mutableUiState.value = mutableUiState.value.copy(isLoading = true)
        when (val result = logoutAccountUseCase(traceId("logout"))) {
            is OperationResult.Success -> {
                mutableUiState.value = mutableUiState.value.copy(isLoading = false)
                mutableUiEffect.emit(AccountUiEffect.LogoutCompleted)
            }
            is OperationResult.Failure -> {
                // Loading is cleared before the effect is emitted, so an observer of the effect
                // already sees isLoading as false.
                mutableUiState.value = mutableUiState.value.copy(isLoading = false)
                mutableUiEffect.emit(AccountUiEffect.ShowFailure(result.failure.code))
            }
        }
    }

    private suspend fun deleteAccount() {
        mutableUiState.value = mutableUiState.value.copy(isLoading = true)
        when (val result = deleteAccountUseCase(traceId("delete"))) {
            is OperationResult.Success -> {
                mutableUiState.value = mutableUiState.value.copy(isLoading = false)
                mutableUiEffect.emit(AccountUiEffect.AccountDeleted)
            }
            is OperationResult.Failure -> {
                // A deletion failure has its own effect carrying the use case's code.
                mutableUiState.value = mutableUiState.value.copy(isLoading = false)
                mutableUiEffect.emit(AccountUiEffect.AccountDeletionFailed(result.failure.code))
            }
        }
    }

    /**
     * Success emits only the signed-in email. The session in the UI state changes through the
     * observed session flow, not here.
     */
    private suspend fun applyAuthenticationResult(result: OperationResult<AccountSession>) {
        when (result) {
            is OperationResult.Success -> {
                mutableUiState.value = mutableUiState.value.copy(isLoading = false)
                mutableUiEffect.emit(AccountUiEffect.LoginCompleted(result.value.email))
            }
            is OperationResult.Failure -> applyFailure(result.failure.code)
        }
    }

    private suspend fun applyGoogleFailure(code: String) {
        mutableUiState.value = mutableUiState.value.copy(isLoading = false)
        mutableUiEffect.emit(AccountUiEffect.GoogleFailure(code))
    }

    private suspend fun applyFailure(code: String) {
        mutableUiState.value = mutableUiState.value.copy(isLoading = false)
        mutableUiEffect.emit(AccountUiEffect.ShowFailure(code))
    }

    /**
     * Each call builds a unique ID such as "account-logout-" followed by a random UUID, so two
     * calls for the same operation get different IDs.
     */
    private fun traceId(operation: String): String = "account-$operation-${UUID.randomUUID()}"
}
