/*
 * Tests AccountViewModel with every use case built on one AccountRepository made by a reflection
 * proxy. The proxy logs each call by method name and answers from a per-test map. Each test starts
 * an effect collector first, then sends actions, then compares the repository calls and collected
 * effects. The assertions run right after onAction returns, so the tests expect each action's
 * repository call and effect to finish before the next line runs.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.AccountRepository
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
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountViewModelTest {
    /**
     * The same session is returned by the proxy's getAccountSession and used as the success value
     * in the result maps.
     */
    private val session = AccountSession("acc-1", "Driver", "driver@example.com", null)

    /** Records each repository call by name with its arguments; answers from [results]. */
    private fun repository(calls: MutableList<Pair<String, List<Any?>>>, results: Map<String, Any>): AccountRepository =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AccountRepository::class.java)) { _, method, args ->
            if (method.name == "getAccountSession") return@newProxyInstance MutableStateFlow(session)
            // A suspend function called through a Java proxy receives its Continuation as the last
            // argument, and dropLast(1) removes it, so the logged list holds only the real
            // arguments. args is null for a method with no parameters, and orEmpty turns that into
            // an empty list.
            calls += method.name to args.orEmpty().dropLast(1)
            results.getValue(method.name)
        } as AccountRepository

    /**
     * All eleven use cases share one repository, so every call from any of them lands in the same
     * calls list in order.
     */
    private fun viewModel(repository: AccountRepository) = AccountViewModel(
        ObserveAccountSessionUseCase(repository),
        AuthenticateGoogleUseCase(repository),
        SendEmailCodeUseCase(repository),
        AuthenticateEmailUseCase(repository),
        AuthenticatePasswordUseCase(repository),
        AuthenticatePasswordAndLinkGoogleUseCase(repository),
        RequestRegistrationCodeUseCase(repository),
        CompleteRegistrationUseCase(repository),
        RequestPasswordResetUseCase(repository),
        LogoutAccountUseCase(repository),
        DeleteAccountUseCase(repository),
    )

    @Test
    fun googleLinkRequiredMakesTheNextPasswordLoginLinkTheGoogleAccount() {
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        // Google sign-in fails with the link-required code, and both password paths succeed, so
        // the test can tell which path each login took.
        val viewModel = viewModel(
            repository(
                calls,
                mapOf(
                    "authenticateGoogle" to OperationResult.Failure(OperationFailure("account_airpush_account_link_required", false)),
                    "authenticatePasswordAndLinkGoogle" to OperationResult.Success(session),
                    "authenticatePassword" to OperationResult.Success(session),
                ),
            ),
        )
        val effects = mutableListOf<AccountUiEffect>()
        // The collector is launched before any action so that no effect sent by the first action
        // is missed.
        val collector = CoroutineScope(Dispatchers.Main.immediate).launch { viewModel.uiEffect.collect { effects += it } }

        // This failure must leave the Google token pending, so the next password login links the
        // account.
        viewModel.onAction(AccountUiAction.SubmitGoogleCredential("google-token", null))
        viewModel.onAction(AccountUiAction.AuthenticatePassword("driver@example.com", "secret", "key-1"))
        // The token is used once: after the linked login succeeds, a password login is plain again.
        viewModel.onAction(AccountUiAction.AuthenticatePassword("driver@example.com", "secret", "key-2"))

        // Three logins cause three distinct repository methods, in order: the Google attempt, the
        // linked login, then a plain login.
        assertEquals(listOf("authenticateGoogle", "authenticatePasswordAndLinkGoogle", "authenticatePassword"), calls.map { it.first })
        // The linked call receives the typed email, the password, the first action's key and the
        // Google token from the earlier action. take(4) ignores any later arguments.
        assertEquals(listOf("driver@example.com", "secret", "key-1", "google-token"), calls[1].second.take(4))
        // The link-required failure becomes its own effect rather than a login error, and each
        // successful login reports the typed email.
        assertEquals(
            listOf(
                AccountUiEffect.GoogleAccountLinkRequired,
                AccountUiEffect.LoginCompleted("driver@example.com"),
                AccountUiEffect.LoginCompleted("driver@example.com"),
            ),
            effects,
        )
        // Loading is cleared once all three operations have finished.
        assertFalse(viewModel.uiState.value.isLoading)
        // Cancelling the collector keeps its coroutine from outliving the test.
        collector.cancel()
    }

    @Test
    fun aFailedPasswordResetRaisesItsOwnEffect() {
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        val viewModel = viewModel(
            repository(calls, mapOf("requestPasswordReset" to OperationResult.Failure(OperationFailure("account_network", true)))),
        )
        val effects = mutableListOf<AccountUiEffect>()
        val collector = CoroutineScope(Dispatchers.Main.immediate).launch { viewModel.uiEffect.collect { effects += it } }

        viewModel.onAction(AccountUiAction.RequestPasswordReset("driver@example.com", "key-1"))

        assertEquals(listOf<AccountUiEffect>(AccountUiEffect.PasswordResetFailed("account_network")), effects)
        collector.cancel()
    }
}
