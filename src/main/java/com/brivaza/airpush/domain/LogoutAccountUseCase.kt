/*
 * Logs the account out by delegating to the account repository with the caller's trace id.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class LogoutAccountUseCase(
    private val accountRepository: AccountRepository,
) {
    suspend operator fun invoke(traceId: String): OperationResult<Unit> =
        accountRepository.logout(traceId)
}
