/*
 * Forwards a password-reset request to AccountRepository.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class RequestPasswordResetUseCase(
    private val accountRepository: AccountRepository,
) {
    /**
     * The idempotency key is passed through untouched; this class neither generates nor checks it.
     */
    suspend operator fun invoke(
        email: String,
        idempotencyKey: String,
        traceId: String,
    ): OperationResult<Unit> = accountRepository.requestPasswordReset(email, idempotencyKey, traceId)
}
