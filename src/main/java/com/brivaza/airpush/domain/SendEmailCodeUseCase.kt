/*
 * Asks AccountRepository to send an email code.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class SendEmailCodeUseCase(
    private val accountRepository: AccountRepository,
) {
    /**
     * The email is forwarded without any format validation.
     */
    suspend operator fun invoke(
        email: String,
        traceId: String,
    ): OperationResult<Unit> = accountRepository.sendEmailCode(email, traceId)
}
