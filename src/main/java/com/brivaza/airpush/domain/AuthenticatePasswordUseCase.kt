/*
 * Signs in with email and password by passing them, the idempotency key and the trace id to the
 * account repository, returning its OperationResult for the session unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.OperationResult

class AuthenticatePasswordUseCase(
    private val accountRepository: AccountRepository,
) {
    suspend operator fun invoke(
        email: String,
        password: String,
        idempotencyKey: String,
        traceId: String,
    ): OperationResult<AccountSession> = accountRepository.authenticatePassword(
        email = email,
        password = password,
        idempotencyKey = idempotencyKey,
        traceId = traceId,
    )
}
