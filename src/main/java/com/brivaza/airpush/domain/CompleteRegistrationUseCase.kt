package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.OperationResult

class CompleteRegistrationUseCase(
    private val accountRepository: AccountRepository,
) {
    /**
     * Passes every argument through unchanged; the session inside the result comes straight from
     * the repository.
     */
    suspend operator fun invoke(
        challengeId: String,
        code: String,
        idempotencyKey: String,
        traceId: String,
    ): OperationResult<AccountSession> = accountRepository.completeRegistration(
        challengeId = challengeId,
        code = code,
        idempotencyKey = idempotencyKey,
        traceId = traceId,
    )
}
