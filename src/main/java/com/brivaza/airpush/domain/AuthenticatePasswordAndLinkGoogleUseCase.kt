/*
 * Signs in with email and password and links a Google ID token in one call. It forwards both
 * idempotency keys, the token and the trace id to the account repository by name. The repository's
 * OperationResult, typed with the session, is returned as is.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.OperationResult

class AuthenticatePasswordAndLinkGoogleUseCase(
    private val accountRepository: AccountRepository,
) {
    suspend operator fun invoke(
        email: String,
        password: String,
        loginIdempotencyKey: String,
        idToken: String,
        linkIdempotencyKey: String,
        traceId: String,
    ): OperationResult<AccountSession> = accountRepository.authenticatePasswordAndLinkGoogle(
        email = email,
        password = password,
        loginIdempotencyKey = loginIdempotencyKey,
        idToken = idToken,
        linkIdempotencyKey = linkIdempotencyKey,
        traceId = traceId,
    )
}
