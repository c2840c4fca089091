/*
 * Maps each AccountGateway operation onto one of two backends: AirPushAccountApi for Google,
 * password, registration and password-reset flows, and AuthApi for email codes, logout and account
 * deletion. Every successful sign-in stores the user and tokens in AccountStore, then turns the
 * stored user into a domain AccountSession. Server error codes are normalized into
 * "account_"-prefixed codes. For AirPushAccountApi failures the retry flag depends on the HTTP
 * status, while AuthApi failures are always marked retryable. Session-change notifications go
 * through the single onChanged slot on AccountStore.
 */
package com.brivaza.airpush.phone.account

import android.content.Context
import android.os.Build
import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.RegistrationChallenge
import com.brivaza.airpush.domain.AccountGateway
import com.brivaza.airpush.domain.AccountGatewayResult
import java.util.Locale
import java.util.UUID

class AppAccountGateway(context: Context) : AccountGateway {
    private val applicationContext = context.applicationContext

    override fun currentSession(): AccountSession? {
        return AccountStore.current(applicationContext)?.toAccountSession()
    }

    override fun setSessionChangedListener(listener: () -> Unit) {
        // AccountStore holds one onChanged slot, so a later call replaces the previously
        // registered listener rather than adding another.
        AccountStore.onChanged = listener
    }

    override fun authenticateGoogle(
        idToken: String,
        fallbackSession: AccountSession?,
    ): AccountGatewayResult<AccountSession> {
        // A new random idempotency key is generated on every call, whereas the password and
        // registration methods take their keys from the caller.
        val (session, failure) = AirPushAccountApi.loginGoogle(idToken, UUID.randomUUID().toString())
        if (session == null) {
            // canRetry is true only for statuses 408 through 599, so 503 or 429 is retryable and
            // 401 is not; a null failure or status makes the range check false.
            return AccountGatewayResult.Failure(failure?.code.toFailureCode(), failure?.httpStatus in 408..599)
        }
        // Non-blank profile fields from the caller's fallback session win over the server's
        // values, and provider is always set to "google".
        val mergedUser = session.user.copy(
            email = fallbackSession?.email?.takeIf { it.isNotBlank() } ?: session.user.email,
            name = fallbackSession?.displayName?.takeIf { it.isNotBlank() } ?: session.user.name,
            avatar = fallbackSession?.avatarUrl?.takeIf { it.isNotBlank() } ?: session.user.avatar,
            provider = "google",
        )
        val mergedSession = session.copy(user = mergedUser)
        saveSession(mergedSession)
        return AccountGatewayResult.Success(mergedUser.toAccountSession())
    }

    override fun authenticatePasswordAndLinkGoogle(
        email: String,
        password: String,
        loginIdempotencyKey: String,
        idToken: String,
        linkIdempotencyKey: String,
    ): AccountGatewayResult<AccountSession> {
        val (session, loginFailure) = AirPushAccountApi.login(email, password, loginIdempotencyKey)
        if (session == null) {
            return AccountGatewayResult.Failure(
                code = loginFailure?.code.toFailureCode(),
                canRetry = loginFailure?.httpStatus in 408..599,
            )
        }
        // Linking needs the access token of the session that was just created, so it can only run
        // after the login above succeeds.
        val linkFailure = AirPushAccountApi.linkGoogleIdentity(idToken, linkIdempotencyKey, session.accessToken)
        // On this path nothing is written to AccountStore, so the local session stays as it was
        // before the call.
        if (linkFailure != null) {
            // Drop the freshly created server session when linking fails.
            AirPushAccountApi.logout(session.accessToken)
            return AccountGatewayResult.Failure(
                code = linkFailure.code.toFailureCode(),
                canRetry = linkFailure.httpStatus in 408..599,
            )
        }
        // The provider is marked "google" only after the link succeeds.
        val linkedSession = session.copy(user = session.user.copy(provider = "google"))
        saveSession(linkedSession)
        return AccountGatewayResult.Success(linkedSession.user.toAccountSession())
    }

    override fun sendEmailCode(email: String): AccountGatewayResult<Unit> {
        val failure = AuthApi.sendEmailCode(email)
        return if (failure == null) {
            AccountGatewayResult.Success(Unit)
        } else {
            // AuthApi reports failure as a bare code, so it goes straight into toFailureCode, and
            // retry is offered whatever the cause.
            AccountGatewayResult.Failure(code = failure.toFailureCode(), canRetry = true)
        }
    }

    override fun authenticateEmail(email: String, code: String): AccountGatewayResult<AccountSession> {
        // The device name is Build.MODEL cut to at most 32 characters.
        val (session, failure) = AuthApi.loginWithEmail(
            email = email,
            code = code,
            deviceName = Build.MODEL.take(MAX_DEVICE_NAME_LENGTH),
            appVersion = "1.0.22",
        )
        if (session == null) {
            // A null failure here becomes "account_operation_failed".
            return AccountGatewayResult.Failure(code = failure.toFailureCode(), canRetry = true)
        }
        // Stores the same fields that saveSession stores.
        AccountStore.save(
            ctx = applicationContext,
            user = session.user,
            accessToken = session.accessToken,
            refreshToken = session.refreshToken,
            expiresInSec = session.expiresInSec,
        )
        return AccountGatewayResult.Success(session.user.toAccountSession())
    }

    override fun authenticatePassword(
        email: String,
        password: String,
        idempotencyKey: String,
    ): AccountGatewayResult<AccountSession> {
        val (session, failure) = AirPushAccountApi.login(email, password, idempotencyKey)
        if (session == null) {
            return AccountGatewayResult.Failure(
                code = failure?.code.toFailureCode(),
                canRetry = failure?.httpStatus in 408..599,
            )
        }
        saveSession(session)
        return AccountGatewayResult.Success(session.user.toAccountSession())
    }

    override fun requestRegistrationCode(
        email: String,
        password: String,
        idempotencyKey: String,
    ): AccountGatewayResult<RegistrationChallenge> {
        // Nothing is persisted at this step; only the challenge id and its timing values are
        // copied into the domain type for the later completeRegistration call.
        val (challenge, failure) = AirPushAccountApi.requestRegistrationCode(email, password, idempotencyKey)
        if (challenge == null) {
            return AccountGatewayResult.Failure(
                code = failure?.code.toFailureCode(),
                canRetry = failure?.httpStatus in 408..599,
            )
        }
        return AccountGatewayResult.Success(
            RegistrationChallenge(
                challenge.challengeId,
                challenge.expiresInSeconds,
                challenge.resendAfterSeconds,
            )
        )
    }

    override fun completeRegistration(
        challengeId: String,
        code: String,
        idempotencyKey: String,
    ): AccountGatewayResult<AccountSession> {
        val (session, failure) = AirPushAccountApi.completeRegistration(challengeId, code, idempotencyKey)
        if (session == null) {
            return AccountGatewayResult.Failure(
                code = failure?.code.toFailureCode(),
                canRetry = failure?.httpStatus in 408..599,
            )
        }
        saveSession(session)
        return AccountGatewayResult.Success(session.user.toAccountSession())
    }

    override fun logout(): AccountGatewayResult<Unit> {
        // The result of the server logout is not checked, so local state is cleared and Success is
        // returned in every case.
        AuthApi.logout(applicationContext)
        AccountStore.clear(applicationContext)
        return AccountGatewayResult.Success(Unit)
    }

    override fun deleteAccount(): AccountGatewayResult<Unit> {
        // Deletion needs the uid of the locally stored account; if there is none, a fixed
        // non-retryable code is returned without any network call.
        val uid = AccountStore.current(applicationContext)?.uid
        if (uid == null) {
            return AccountGatewayResult.Failure(code = "account_token_invalid", canRetry = false)
        }
        // On success the local AccountStore entry is not cleared by this method.
        val failure = AuthApi.requestAccountDeletion(applicationContext, uid)
        return if (failure == null) {
            AccountGatewayResult.Success(Unit)
        } else {
            AccountGatewayResult.Failure(code = failure.toFailureCode(), canRetry = true)
        }
    }

    override fun requestPasswordReset(
        email: String,
        idempotencyKey: String,
    ): AccountGatewayResult<Unit> {
        val failure = AirPushAccountApi.requestPasswordReset(email, idempotencyKey)
        return if (failure == null) {
            AccountGatewayResult.Success(Unit)
        } else {
            AccountGatewayResult.Failure(
                code = failure.code.toFailureCode(),
                canRetry = failure.httpStatus in 408..599,
            )
        }
    }

    private fun AccountStore.User.toAccountSession(): AccountSession =
        AccountSession(
            accountId = uid,
            displayName = name?.takeIf { it.isNotBlank() } ?: email.substringBefore('@'),
            email = email.takeIf { it.isNotBlank() },
            avatarUrl = avatar.takeIf { it.isNotBlank() },
        )

    private fun saveSession(session: AuthApi.Session) {
        AccountStore.save(
            ctx = applicationContext,
            user = session.user,
            accessToken = session.accessToken,
            refreshToken = session.refreshToken,
            expiresInSec = session.expiresInSec,
        )
    }

    // Normalizes a server error code into an "account_" prefixed snake_case code.
    private fun String?.toFailureCode(): String {
        // Worked example: "Invalid-Token " is lowercased, each character outside [a-z0-9_] becomes
        // "_" to give "invalid_token_", and the trim gives "invalid_token", so the result is
        // "account_invalid_token".
        val normalized = this
            ?.lowercase(Locale.US)
            ?.replace(FAILURE_CODE_PATTERN, "_")
            ?.trim('_')
            .orEmpty()
        // Null input or input made only of separators, such as "--", normalizes to empty and gets
        // the generic code.
        return if (normalized.isBlank()) {
            "account_operation_failed"
        } else {
            "account_$normalized"
        }
    }

    private companion object {
        const val MAX_DEVICE_NAME_LENGTH = 32
        /**
         * Each disallowed character is replaced on its own and runs are not merged, so "a  b"
         * becomes "a__b".
         */
        val FAILURE_CODE_PATTERN = Regex("[^a-z0-9_]")
    }
}
