/*
 * Builds, in one constructor pass, the objects behind account, feedback, device-binding and
 * privacy use: four app gateways are each wrapped in a repository, and every use case is
 * constructed with one of those repositories. Properties initialise eagerly in declaration order,
 * so each repository exists before the use cases that take it. All use cases of one area share a
 * single repository instance. The context is only a constructor parameter, so the graph keeps no
 * field for it and only passes it on to the gateways.
 */
package com.brivaza.airpush.phone.di

import android.content.Context

import com.brivaza.airpush.data.DefaultAccountDeviceRepository
import com.brivaza.airpush.data.DefaultAccountRepository
import com.brivaza.airpush.data.DefaultFeedbackRepository
import com.brivaza.airpush.data.DefaultPrivacyRepository
import com.brivaza.airpush.domain.AccountDeviceRepository
import com.brivaza.airpush.domain.AccountRepository
import com.brivaza.airpush.domain.AuthenticateEmailUseCase
import com.brivaza.airpush.domain.AuthenticateGoogleUseCase
import com.brivaza.airpush.domain.AuthenticatePasswordAndLinkGoogleUseCase
import com.brivaza.airpush.domain.AuthenticatePasswordUseCase
import com.brivaza.airpush.domain.CheckPrivacyGateUseCase
import com.brivaza.airpush.domain.CompleteRegistrationUseCase
import com.brivaza.airpush.domain.DeleteAccountUseCase
import com.brivaza.airpush.domain.LoadAccountBoundDevicesUseCase
import com.brivaza.airpush.domain.LogoutAccountUseCase
import com.brivaza.airpush.domain.MarkPrivacySummaryShownUseCase
import com.brivaza.airpush.domain.ObserveAccountSessionUseCase
import com.brivaza.airpush.domain.ObservePrivacySettingsUseCase
import com.brivaza.airpush.domain.PrepareFeedbackAttachmentUseCase
import com.brivaza.airpush.domain.PrivacyRepository
import com.brivaza.airpush.domain.RequestPasswordResetUseCase
import com.brivaza.airpush.domain.RequestRegistrationCodeUseCase
import com.brivaza.airpush.domain.SendEmailCodeUseCase
import com.brivaza.airpush.domain.SetFeatureConsentUseCase
import com.brivaza.airpush.domain.SubmitAppFeedbackUseCase
import com.brivaza.airpush.domain.UnbindAccountDeviceUseCase
import com.brivaza.airpush.domain.UpdateSystemPermissionStateUseCase
import com.brivaza.airpush.phone.account.AppAccountDeviceGateway
import com.brivaza.airpush.phone.account.AppAccountGateway
import com.brivaza.airpush.phone.account.AppFeedbackGateway
import com.brivaza.airpush.phone.privacy.AppPrivacyGateway

import kotlinx.coroutines.Dispatchers

class AccountGraph(applicationContext: Context) {
    /**
     * This property is public and is also passed to privacyRepository below, so callers and the
     * repository hold the same gateway instance. It must stay declared above privacyRepository,
     * because a property read before its initializer has run would still be null.
     */
    val privacyGateway = AppPrivacyGateway(applicationContext)
    /**
     * The repository is typed as the AccountRepository interface, so callers see only the domain
     * contract. The gateway is created inline and can be reached only through this repository.
     * Dispatchers.IO, the kotlinx dispatcher intended for blocking I/O work, is the second
     * constructor argument.
     */
    val accountRepository: AccountRepository = DefaultAccountRepository(
        AppAccountGateway(applicationContext),
        Dispatchers.IO,
    )
    /**
     * This property has no declared interface type, unlike the other repositories here, so its
     * public type is the concrete DefaultFeedbackRepository.
     */
    val feedbackRepository = DefaultFeedbackRepository(
        AppFeedbackGateway(applicationContext),
        Dispatchers.IO,
    )
    val accountDeviceRepository: AccountDeviceRepository = DefaultAccountDeviceRepository(
        AppAccountDeviceGateway(applicationContext),
        Dispatchers.IO,
    )
    val privacyRepository: PrivacyRepository = DefaultPrivacyRepository(
        privacyGateway,
        Dispatchers.IO,
    )

    /**
     * All eleven use cases from here through deleteAccountUseCase receive the same
     * accountRepository instance, so any state that repository holds is shared among them.
     */
    val observeAccountSessionUseCase = ObserveAccountSessionUseCase(accountRepository)
    val authenticateGoogleUseCase = AuthenticateGoogleUseCase(accountRepository)
    val sendEmailCodeUseCase = SendEmailCodeUseCase(accountRepository)
    val requestPasswordResetUseCase = RequestPasswordResetUseCase(accountRepository)
    val authenticateEmailUseCase = AuthenticateEmailUseCase(accountRepository)
    val authenticatePasswordUseCase = AuthenticatePasswordUseCase(accountRepository)
    val authenticatePasswordAndLinkGoogleUseCase =
        AuthenticatePasswordAndLinkGoogleUseCase(accountRepository)
    val requestRegistrationCodeUseCase = RequestRegistrationCodeUseCase(accountRepository)
    val completeRegistrationUseCase = CompleteRegistrationUseCase(accountRepository)
    val logoutAccountUseCase = LogoutAccountUseCase(accountRepository)
    val deleteAccountUseCase = DeleteAccountUseCase(accountRepository)
    /**
     * The feedback and device use cases each take their area's single repository built above.
     */
    val submitAppFeedbackUseCase = SubmitAppFeedbackUseCase(feedbackRepository)
    val prepareFeedbackAttachmentUseCase = PrepareFeedbackAttachmentUseCase(feedbackRepository)
    val loadAccountBoundDevicesUseCase = LoadAccountBoundDevicesUseCase(accountDeviceRepository)
    val unbindAccountDeviceUseCase = UnbindAccountDeviceUseCase(accountDeviceRepository)
    /**
     * The five privacy use cases share privacyRepository, which wraps the same gateway exposed as
     * privacyGateway.
     */
    val observePrivacySettingsUseCase = ObservePrivacySettingsUseCase(privacyRepository)
    val checkPrivacyGateUseCase = CheckPrivacyGateUseCase(privacyRepository)
    val setFeatureConsentUseCase = SetFeatureConsentUseCase(privacyRepository)
    val updateSystemPermissionStateUseCase = UpdateSystemPermissionStateUseCase(privacyRepository)
    val markPrivacySummaryShownUseCase = MarkPrivacySummaryShownUseCase(privacyRepository)
}
