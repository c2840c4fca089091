/*
 * Returns the account repository's accountSession StateFlow itself, whose nullable value
 * collectors must handle.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AccountSession
import kotlinx.coroutines.flow.StateFlow

class ObserveAccountSessionUseCase(
    private val accountRepository: AccountRepository,
) {
    operator fun invoke(): StateFlow<AccountSession?> = accountRepository.accountSession
}
