/*
 * Wraps an AccountGateway so that each account operation runs on the injected IO dispatcher, logs
 * one key=value event carrying the caller's trace id, and returns an OperationResult. The current
 * AccountSession lives in a StateFlow that is seeded from the gateway at construction. It is then
 * overwritten by successful session-returning calls, by gateway session-change callbacks and by
 * successful logout or deletion. Three private mapping extensions turn gateway Success or Failure
 * into OperationResult, and only the session mapper writes to the flow.
 */
package com.brivaza.airpush.data

import android.util.Log
import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.RegistrationChallenge
import com.brivaza.airpush.domain.AccountGateway
import com.brivaza.airpush.domain.AccountGatewayResult
import com.brivaza.airpush.domain.AccountRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class DefaultAccountRepository(
    private val accountGateway: AccountGateway,
    private val ioDispatcher: CoroutineDispatcher,
) : AccountRepository {
    /**
     * Seeded by calling currentSession on whichever thread builds the repository, not on
     * ioDispatcher, so the flow has a value before any operation runs.
     */
    private val mutableAccountSession = MutableStateFlow(accountGateway.currentSession())
    override val accountSession: StateFlow<AccountSession?> = mutableAccountSession.asStateFlow()

    init {
        // This sits after the flow initializer on purpose, because Kotlin runs initializers and
        // init blocks in textual order. Moving it above would let an early callback reach
        // refreshSession while mutableAccountSession is still unassigned.
        accountGateway.setSessionChangedListener(::refreshSession)
    }

    override suspend fun authenticateGoogle(
        idToken: String,
        fallbackSession: AccountSession?,
        traceId: String,
    ) = withContext(ioDispatcher) {
        accountGateway.authenticateGoogle(idToken, fallbackSession).mapSessionResult(
            eventName = "account_google_auth_completed",
            traceId = traceId,
        )
    }

    override suspend fun authenticatePasswordAndLinkGoogle(
        email: String,
        password: String,
        loginIdempotencyKey: String,
        idToken: String,
        linkIdempotencyKey: String,
        traceId: String,
    ) = withContext(ioDispatcher) {
        // Login and Google linking each take their own idempotency key, and the gateway handles
        // both steps as one call whose single session result is published like any other sign-in.
        accountGateway.authenticatePasswordAndLinkGoogle(
            email = email,
            password = password,
            loginIdempotencyKey = loginIdempotencyKey,
            idToken = idToken,
            linkIdempotencyKey = linkIdempotencyKey,
        ).mapSessionResult(
            eventName = "account_google_link_completed",
            traceId = traceId,
        )
    }

    override suspend fun sendEmailCode(
        email: String,
        traceId: String,
    ) = withContext(ioDispatcher) {
        // Sending a code yields no session, so the flow stays unchanged and callers get
        // Success(Unit) or a failure.
        accountGateway.sendEmailCode(email).mapUnitResult(
            eventName = "account_email_code_completed",
            traceId = traceId,
        )
    }

    override suspend fun authenticateEmail(
        email: String,
        code: String,
        traceId: String,
    ) = withContext(ioDispatcher) {
        accountGateway.authenticateEmail(email, code).mapSessionResult(
            eventName = "account_email_auth_completed",
            traceId = traceId,
        )
    }

    override suspend fun authenticatePassword(
        email: String,
        password: String,
        idempotencyKey: String,
        traceId: String,
    ) = withContext(ioDispatcher) {
        accountGateway.authenticatePassword(email, password, idempotencyKey).mapSessionResult(
            eventName = "account_password_auth_completed",
            traceId = traceId,
        )
    }

    override suspend fun requestRegistrationCode(
        email: String,
        password: String,
        idempotencyKey: String,
        traceId: String,
    ) = withContext(ioDispatcher) {
        // The generic mapper passes the gateway's value through unchanged and leaves the session
        // flow alone, because requesting a code does not sign anyone in.
        accountGateway.requestRegistrationCode(email, password, idempotencyKey).mapResult(
            eventName = "account_registration_code_completed",
            traceId = traceId,
        )
    }

    override suspend fun completeRegistration(
        challengeId: String,
        code: String,
        idempotencyKey: String,
        traceId: String,
    ) = withContext(ioDispatcher) {
        accountGateway.completeRegistration(challengeId, code, idempotencyKey).mapSessionResult(
            eventName = "account_registration_completed",
            traceId = traceId,
        )
    }

    override suspend fun logout(traceId: String) = withContext(ioDispatcher) {
        accountGateway.logout().mapUnitResult(
            eventName = "account_logout_completed",
            traceId = traceId,
        ).also {
            // The local session is cleared only when the gateway reports success. After a failed
            // logout, collectors keep seeing the previous session.
            if (it is OperationResult.Success) {
                mutableAccountSession.value = null
            }
        }
    }

    override suspend fun deleteAccount(traceId: String) = withContext(ioDispatcher) {
        accountGateway.deleteAccount().mapUnitResult(
            eventName = "account_delete_completed",
            traceId = traceId,
        ).also {
            if (it is OperationResult.Success) {
                // Same rule as logout: deletion clears the flow only on success.
                mutableAccountSession.value = null
            }
        }
    }

    override suspend fun requestPasswordReset(email: String, idempotencyKey: String, traceId: String) =
        withContext(ioDispatcher) {
            accountGateway.requestPasswordReset(email, idempotencyKey).mapUnitResult(
                eventName = "account_password_reset_requested",
                traceId = traceId,
            )
        }

    /**
     * Re-reads the gateway's session instead of trusting any callback payload, so the flow may
     * become null here too.
     */
    private fun refreshSession() {
        mutableAccountSession.value = accountGateway.currentSession()
    }

    private fun AccountGatewayResult<AccountSession>.mapSessionResult(
        eventName: String,
        traceId: String,
    ): OperationResult<AccountSession> = when (this) {
        is AccountGatewayResult.Success -> {
            // The flow is updated before the result returns, so by the time a caller sees Success,
            // collectors already hold the new session. On failure nothing is written, so a failed
            // sign-in keeps the prior session.
            mutableAccountSession.value = value
            // With eventName "account_email_auth_completed" and traceId "t1", this logs
            // "event=account_email_auth_completed trace_id=t1 outcome=success".
            Log.i(TAG, "event=$eventName trace_id=$traceId outcome=success")
            OperationResult.Success(value)
        }

        is AccountGatewayResult.Failure -> {
            Log.w(TAG, "event=$eventName trace_id=$traceId outcome=failure reason=$code")
            // The gateway's code and canRetry are copied as they are, so callers decide retries
            // from the gateway's own flag.
            OperationResult.Failure(OperationFailure(code = code, canRetry = canRetry))
        }
    }

    /**
     * Used for operations whose only outcome is done or not done, and it never touches the session
     * flow.
     */
    private fun AccountGatewayResult<Unit>.mapUnitResult(
        eventName: String,
        traceId: String,
    ): OperationResult<Unit> = when (this) {
        is AccountGatewayResult.Success -> {
            Log.i(TAG, "event=$eventName trace_id=$traceId outcome=success")
            OperationResult.Success(Unit)
        }

        is AccountGatewayResult.Failure -> {
            Log.w(TAG, "event=$eventName trace_id=$traceId outcome=failure reason=$code")
            OperationResult.Failure(OperationFailure(code = code, canRetry = canRetry))
        }
    }

    /**
     * A generic form for results whose value the repository does not keep, such as registration
     * challenges.
     */
    private fun <T> AccountGatewayResult<T>.mapResult(
        eventName: String,
        traceId: String,
    ): OperationResult<T> = when (this) {
        is AccountGatewayResult.Success -> {
            Log.i(TAG, "event=$eventName trace_id=$traceId outcome=success")
            OperationResult.Success(value)
        }

        is AccountGatewayResult.Failure -> {
            Log.w(TAG, "event=$eventName trace_id=$traceId outcome=failure reason=$code")
            OperationResult.Failure(OperationFailure(code = code, canRetry = canRetry))
        }
    }

    private companion object {
        const val TAG = "AirPushAccountRepo"
    }
}
