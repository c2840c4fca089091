/*
 * Signs in with a Google ID token by forwarding the token, the optional fallback session and the
 * trace id to the account repository, returning its OperationResult unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.OperationResult

class AuthenticateGoogleUseCase(
    private val accountRepository: AccountRepository,
) {
    suspend operator fun invoke(
        idToken: String,
        fallbackSession: AccountSession?,
        traceId: String,
    ): OperationResult<AccountSession> = accountRepository.authenticateGoogle(
        idToken = idToken,
        fallbackSession = fallbackSession,
        traceId = traceId,
    )
}
