/*
 * Delegates account deletion to the account repository with a trace id; the result's payload type
 * is a nullable Unit.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class DeleteAccountUseCase(
    private val accountRepository: AccountRepository,
) {
    suspend operator fun invoke(traceId: String): OperationResult<Unit?> =
        accountRepository.deleteAccount(traceId = traceId)
}
