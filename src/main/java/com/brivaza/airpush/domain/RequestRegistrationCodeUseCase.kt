/*
 * Forwards a registration-code request to AccountRepository and returns its RegistrationChallenge
 * result.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.RegistrationChallenge

class RequestRegistrationCodeUseCase(
    private val accountRepository: AccountRepository,
) {
    /**
     * Email, password and idempotency key reach the repository in this order, unchanged; no
     * validation or hashing happens here.
     */
    suspend operator fun invoke(
        email: String,
        password: String,
        idempotencyKey: String,
        traceId: String,
    ): OperationResult<RegistrationChallenge> =
        accountRepository.requestRegistrationCode(email, password, idempotencyKey, traceId)
}
