/*
 * Builds `AccountViewModel` instances for `ViewModelProvider` from eleven use cases supplied at
 * construction. `create` first checks the requested class, then passes each held use case to the
 * view model by name. The factory keeps no other state, and every `create` call builds a new view
 * model.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.AuthenticateEmailUseCase
import com.brivaza.airpush.domain.AuthenticateGoogleUseCase
import com.brivaza.airpush.domain.AuthenticatePasswordAndLinkGoogleUseCase
import com.brivaza.airpush.domain.AuthenticatePasswordUseCase
import com.brivaza.airpush.domain.CompleteRegistrationUseCase
import com.brivaza.airpush.domain.DeleteAccountUseCase
import com.brivaza.airpush.domain.LogoutAccountUseCase
import com.brivaza.airpush.domain.ObserveAccountSessionUseCase
import com.brivaza.airpush.domain.RequestPasswordResetUseCase
import com.brivaza.airpush.domain.RequestRegistrationCodeUseCase
import com.brivaza.airpush.domain.SendEmailCodeUseCase

class AccountViewModelFactory(
    private val observeAccountSessionUseCase: ObserveAccountSessionUseCase,
    private val authenticateGoogleUseCase: AuthenticateGoogleUseCase,
    private val sendEmailCodeUseCase: SendEmailCodeUseCase,
    private val authenticateEmailUseCase: AuthenticateEmailUseCase,
    private val authenticatePasswordUseCase: AuthenticatePasswordUseCase,
    private val authenticatePasswordAndLinkGoogleUseCase: AuthenticatePasswordAndLinkGoogleUseCase,
    private val requestRegistrationCodeUseCase: RequestRegistrationCodeUseCase,
    private val completeRegistrationUseCase: CompleteRegistrationUseCase,
    private val requestPasswordResetUseCase: RequestPasswordResetUseCase,
    private val logoutAccountUseCase: LogoutAccountUseCase,
    private val deleteAccountUseCase: DeleteAccountUseCase,
) : ViewModelProvider.Factory {
    /**
     * The cast to `T` is needed because `create` is generic while the object built is always
     * `AccountViewModel`. The `require` check before it is what makes the cast hold.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws `IllegalArgumentException` unless `modelClass` is `AccountViewModel` or one of
        // its supertypes. For example, `ViewModel::class.java` passes, while an unrelated view
        // model class fails here rather than at a later cast.
        require(modelClass.isAssignableFrom(AccountViewModel::class.java))
        // Named arguments keep each use case bound to its matching parameter even if the
        // constructor's parameter order changes. Because of type erasure, the `as T` cast is not
        // checked at runtime.
        return AccountViewModel(
            observeAccountSessionUseCase = observeAccountSessionUseCase,
            authenticateGoogleUseCase = authenticateGoogleUseCase,
            sendEmailCodeUseCase = sendEmailCodeUseCase,
            authenticateEmailUseCase = authenticateEmailUseCase,
            authenticatePasswordUseCase = authenticatePasswordUseCase,
            authenticatePasswordAndLinkGoogleUseCase = authenticatePasswordAndLinkGoogleUseCase,
            requestRegistrationCodeUseCase = requestRegistrationCodeUseCase,
            completeRegistrationUseCase = completeRegistrationUseCase,
            requestPasswordResetUseCase = requestPasswordResetUseCase,
            logoutAccountUseCase = logoutAccountUseCase,
            deleteAccountUseCase = deleteAccountUseCase,
        ) as T
    }
}
