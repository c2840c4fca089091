/*
 * Signs in with an email address and a code by forwarding both, with the trace id, to the account
 * repository and returning its result unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.OperationResult

class AuthenticateEmailUseCase(
    private val accountRepository: AccountRepository,
) {
    suspend operator fun invoke(
        email: String,
        code: String,
        traceId: String,
    ): OperationResult<AccountSession> = accountRepository.authenticateEmail(
        email = email,
        code = code,
        traceId = traceId,
    )
}
