package com.brivaza.airpush.feature.mine

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.brivaza.airpush.phone.account.AccountDeletionApi
import com.brivaza.airpush.phone.account.AccountDeletionCoordinator
import com.brivaza.airpush.phone.account.AccountDeletionRecoveryStore
import com.brivaza.airpush.phone.account.AccountStore
import com.brivaza.airpush.phone.account.AirPushAccountApi
import com.brivaza.airpush.phone.account.AirPushDeviceApi
import com.brivaza.airpush.phone.account.AuthApi
import com.brivaza.airpush.phone.ui.AppJourney
import com.brivaza.airpush.stubs.api.AirPushApiServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The account jobs (sign-in three ways, registration, password reset, profile and sign-out, account
 * deletion and its recovery, the account's bound devices), from the app's start through the screens
 * against the API replacement.
 */
class AccountJourneyTest : AppJourney() {
    private val email = "driver@example.com"
    private val password = "secret-pass-1"

    private fun resetDeletionStore() =
        AccountDeletionCoordinator::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)

    private fun typeInto(index: Int, value: String) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(value)

    /** Taps the last clickable node showing this text (a dialog's button comes after the page). */
    private fun tap(id: Int) {
        val node = compose.onAllNodes(hasText(text(id)) and hasClickAction()).onLast()
        // Rows below the fold of a scrolling page are scrolled to first, as a user would.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun tapTab(id: Int) = compose.onAllNodes(hasText(text(id)) and hasClickAction()).onFirst().performClick()

    private fun shows(value: String) = compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty()


    /** Taps an action, accepts the agreement the first tap asks for, and taps it again. */
    private fun tapAgreeing(id: Int) {
        tap(id)
        tap(R.string.login_agreement_dialog_agree)
        tap(id)
    }

    /** Starts the signed-up app; its first signed-in start shows the privacy summary, closed with "Later". */
    private fun launchSignedIn() {
        launch()
        awaitText(text(R.string.privacy_later))
        tap(R.string.privacy_later)
    }

    private fun signedOutAccount() {
        signedUp(email, password)
        AccountStore.clear(context)
    }

    private fun serverLogin(password: String = this.password) =
        AirPushAccountApi.login(email, password, UUID.randomUUID().toString())

    @Test
    fun logInWithEmailAndPassword() {
        signedOutAccount()
        launch()
        typeInto(0, email)
        typeInto(1, password)
        tapAgreeing(R.string.login_page_login)

        awaitUntil { AccountStore.current(context) != null }
        assertEquals(email, AccountStore.current(context)?.email)
        // The gate leaves the sign-in page for the tabs.
        awaitText(text(R.string.airpush_tab_mine))
    }

    @Test
    fun aWrongPasswordShowsTheMessageItsServerCodeMapsTo() {
        signedOutAccount()
        launch()
        typeInto(0, email)
        typeInto(1, "not-the-password")
        tapAgreeing(R.string.login_page_login)

        awaitText(text(R.string.login_page_password_error))
        assertNull(AccountStore.current(context))
    }

    @Test
    fun logInWithAnEmailedCode() {
        launch()
        tap(R.string.ui_login_email)
        typeInto(0, "coder@example.com")
        tapAgreeing(R.string.login_page_send_code)
        awaitUntil { AirPushApiServer.lastCode("coder@example.com") != null }
        typeInto(1, AirPushApiServer.lastCode("coder@example.com"))
        tap(R.string.login_page_login)

        awaitUntil { AccountStore.current(context) != null }
        assertEquals("coder@example.com", AccountStore.current(context)?.email)
    }

    /**
     * The Google button reaches Credential Manager (the sign-in stand-in answers) and hands the
     * token to the account API, whose blanked token split stops it before the request (README,
     * Known limits): the page shows the sign-in failure. Linking is covered by GoogleSignInTest.
     */
    @Test
    fun googleSignInReachesTheAccountApiAndShowsItsFailure() {
        launch()
        compose.onNode(hasContentDescription(text(R.string.login_page_google_description))).performClick()
        tap(R.string.login_agreement_dialog_agree)
        compose.onNode(hasContentDescription(text(R.string.login_page_google_description))).performClick()

        awaitText(text(R.string.ui_login_failed))
        assertNull(AccountStore.current(context))
    }

    @Test
    fun registerWithEmailPasswordAndCode() {
        launch()
        tap(R.string.login_page_register_action)
        typeInto(0, "new@example.com")
        typeInto(1, "abc123def456")
        typeInto(2, "abc123def456")
        tapAgreeing(R.string.register_send_code)
        awaitText(text(R.string.register_page_code_sent))
        typeInto(3, AirPushApiServer.lastCode("new@example.com"))
        tap(R.string.register_complete)

        awaitUntil { AccountStore.current(context) != null }
        assertEquals("new@example.com", AccountStore.current(context)?.email)
        assertTrue(AirPushAccountApi.login("new@example.com", "abc123def456", UUID.randomUUID().toString()).first != null)
    }

    @Test
    fun forgotPasswordMailsAResetLink() {
        signedOutAccount()
        launch()
        tap(R.string.login_page_password_help)
        typeInto(0, email)
        tap(R.string.forgot_confirm_email)

        awaitText(text(R.string.forgot_sent_message))
        assertTrue(AirPushApiServer.mails().any { it.startsWith("to=$email subject=\"AirPush password reset\"") })
    }

    @Test
    fun changePasswordFromTheProfileMailsAResetLink() {
        signedUp(email, password)
        launchSignedIn()
        tapTab(R.string.airpush_tab_mine)
        compose.onNode(hasText("driver") and hasClickAction()).performClick()
        tap(R.string.profile_change_password)
        tap(R.string.change_password_confirm_email)

        awaitText(text(R.string.change_password_sent_message))
        assertTrue(AirPushApiServer.mails().any { it.startsWith("to=$email subject=\"AirPush password reset\"") })
    }

    @Test
    fun profileShowsTheAccountAndSignOutEndsTheServerSession() {
        signedUp(email, password)
        val access = AccountStore.airPushSession(context)!!.accessToken
        launchSignedIn()
        tapTab(R.string.airpush_tab_mine)
        compose.onNode(hasText("driver") and hasClickAction()).performClick()
        compose.onNodeWithText("driver").assertIsDisplayed()
        tap(R.string.profile_logout)

        awaitText(text(R.string.login_page_welcome))
        assertNull(AccountStore.current(context))
        // The server no longer knows the signed-out session's token.
        assertEquals(401, AirPushAccountApi.logout(access)?.httpStatus)
    }

    @Test
    fun deleteTheAccountFromThePrivacyPage() {
        signedUp(email, password)
        deleteFromThePrivacyPage(R.string.privacy_account_delete_airpush_message, R.string.privacy_account_delete_confirm)
    }

    @Test
    fun aDeletionLeftPendingIsOfferedAgainAndCompleted() {
        signedUp(email, password)
        // A deletion the app had confirmed and started submitting when it died: the intent exists
        // on the server, the record says the submission began, no answer was kept.
        val accountId = AccountStore.airPushSession(context)!!.accountId
        runBlocking { AccountDeletionCoordinator(context) {}.prepareDeletion(accountId) }
        val store = AccountDeletionRecoveryStore(context)
        val prepared = store.load(AccountDeletionApi.environment).single()
        store.save(
            prepared.copy(
                isSubmissionStarted = true,
                accountResult = AccountDeletionCoordinator.AccountResult.UNKNOWN,
                cleanupResult = AccountDeletionCoordinator.CleanupResult.UNKNOWN,
            ),
        )
        resetDeletionStore()

        deleteFromThePrivacyPage(R.string.privacy_account_delete_resume_message, R.string.privacy_account_delete_resume)
    }

    /**
     * Starts signed in, asks the privacy page to delete the account, answers its [message] with
     * [action]; the deleted account's session is cleared and the gate returns to sign-in.
     */
    private fun deleteFromThePrivacyPage(message: Int, action: Int) {
        launchSignedIn()
        tapTab(R.string.airpush_tab_mine)
        tap(R.string.mine_privacy)
        tap(R.string.privacy_account_delete_entry)
        awaitText(text(message))
        tap(action)
        awaitText(text(R.string.login_page_welcome))
        assertNull(AccountStore.current(context))
        assertEquals("AIRPUSH_ACCOUNT_NOT_FOUND", serverLogin().second?.code)
    }

    @Test
    fun unbindADeviceFromTheAccount() {
        signedUp(email, password)
        AirPushApiServer.bindDeviceToAccount(email, "AB12CD34EF56", "AutoBox")
        launchSignedIn()
        tapTab(R.string.airpush_tab_device)
        // The server has let the access token lapse: the list load earns one refresh and goes on.
        AirPushApiServer.expireAccessTokens()
        tap(R.string.device_unbind)
        awaitText("AutoBox")
        compose.onNode(hasClickAction() and hasAnySibling(hasText("AutoBox"))).performClick()
        // The confirmation's buttons carry blanked labels; the confirming one is the dialog's last.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).onLast().performClick()

        awaitUntil { !shows("AutoBox") }
        assertEquals(emptyList<Any>(), AirPushDeviceApi.load(AuthApi.validAccess(context)).first)
    }
}
