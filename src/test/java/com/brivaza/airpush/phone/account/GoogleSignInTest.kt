/*
 * Runs Google sign-in through GoogleAuth, whose answers come from GoogleSignInStandIn, against
 * AirPushApiServer. GoogleAuth reports through two static callbacks: setUp points them at the
 * signedIn and failures lists, and tearDown nulls them. tearDown also resets the email and cancel
 * flag of GoogleSignInStandIn and the stored account, while setUp clears the deletion
 * coordinator's static store by reflection. linkGoogle creates a password account, signs out
 * locally, signs in with Google under the same address and links the two through the gateway. The
 * deletion test then reuses that linked account.
 */
package com.brivaza.airpush.phone.account

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.RegistrationChallenge
import com.brivaza.airpush.domain.AccountGatewayResult
import com.brivaza.airpush.phone.BuildConfig
import com.brivaza.airpush.phone.account.AccountDeletionCoordinator.AccountResult
import com.brivaza.airpush.phone.settings.AndroidKeyStoreStandIn
import com.brivaza.airpush.stubs.api.AirPushApiServer
import com.brivaza.airpush.stubs.google.GoogleSignInStandIn
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Google sign-in through Credential Manager (answered by the Google sign-in stand-in) against the
 * API stub: linking Google to a password account, the identity check before deleting it, a closed
 * chooser.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * GoogleAuth.signIn and verifyForAccountDeletion take an Activity, and a bare one, built and
     * set up through its lifecycle, serves here.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val signedIn = mutableListOf<GoogleAuth.SignedInCredential>()
    private val failures = mutableListOf<String>()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        AirPushApiServer.start()
        AirPushApiServer.reset()
        GoogleAuth.onSignedIn = { signedIn += it }
        GoogleAuth.onFailed = { failures += it }
        // The coordinator keeps one recovery store per process; each test starts as a new process would.
        AccountDeletionCoordinator::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        GoogleAuth.onSignedIn = null
        GoogleAuth.onFailed = null
        GoogleSignInStandIn.email = GoogleSignInStandIn.DEFAULT_EMAIL
        GoogleSignInStandIn.cancel = false
        AccountStore.clear(context)
    }

    /** A password account, then Google sign-in with the same address and the gateway's link. */
    private fun linkGoogle(email: String): AccountGatewayResult<AccountSession> {
        val gateway = AppAccountGateway(context)
        val challenge = gateway.requestRegistrationCode(email, "secret-pass-1", UUID.randomUUID().toString())
        val challengeId = ((challenge as AccountGatewayResult.Success<RegistrationChallenge>).value).challengeId
        gateway.completeRegistration(challengeId, AirPushApiServer.lastCode(email), UUID.randomUUID().toString())
        // Clearing the store signs out only locally, so the Google sign-in starts without a
        // session while the server keeps the password account.
        AccountStore.clear(context)

        GoogleSignInStandIn.email = email
        runBlocking { GoogleAuth.signIn(activity, BuildConfig.GOOGLE_WEB_CLIENT_ID) }
        // single() requires that exactly one credential arrived through onSignedIn during this
        // sign-in.
        val credential = signedIn.single()
        assertEquals(email, credential.email)
        // Linking needs the password and the Google idToken together in one gateway call.
        return gateway.authenticatePasswordAndLinkGoogle(
            email, "secret-pass-1", UUID.randomUUID().toString(), credential.idToken, UUID.randomUUID().toString(),
        )
    }

    @Test
    fun `Google sign-in linked to a password account ends signed in with Google`() {
        val result = linkGoogle("linked@example.com")

        assertTrue(result is AccountGatewayResult.Success)
        val user = AccountStore.current(context)!!
        assertEquals("linked@example.com", user.email)
        // After linking, the stored user reports the google provider even though the account began
        // with a password.
        assertEquals("google", user.provider)
    }

    @Test
    fun `deleting a Google-linked account passes the Google identity check`() = runBlocking {
        linkGoogle("leaving@example.com")
        val session = AccountStore.airPushSession(context)!!
        val coordinator = AccountDeletionCoordinator(context) {}
        // prepareDeletion records that the account is Google-linked. submit below therefore
        // carries a DeletionGoogleCredential built from a new identity check.
        assertTrue(coordinator.prepareDeletion(session.accountId)!!.snapshot!!.isGoogleLinked)

        val identity = GoogleAuth.verifyForAccountDeletion(activity, BuildConfig.GOOGLE_WEB_CLIENT_ID)
        val idToken = (identity as GoogleAuth.DeletionIdentityResult.Verified).idToken
        // The credential binds the idToken to the same environment and account id that the
        // deletion was prepared for.
        val outcome = coordinator.submit(
            session.accountId, session.accessToken,
            DeletionGoogleCredential(AccountDeletionApi.environment, session.accountId, idToken),
        )

        assertNull(outcome.failure)
        assertEquals(AccountResult.DELETED, outcome.snapshot!!.accountResult)
    }

    @Test
    fun `a closed account chooser is reported as cancelled`() = runBlocking {
        // With cancel set, the chooser closes for every request in this test, so both calls below
        // fail.
        GoogleSignInStandIn.cancel = true

        GoogleAuth.signIn(activity, BuildConfig.GOOGLE_WEB_CLIENT_ID)
        val identity = GoogleAuth.verifyForAccountDeletion(activity, BuildConfig.GOOGLE_WEB_CLIENT_ID)

        // signIn reports through onFailed with the code cancelled. verifyForAccountDeletion
        // returns its failure as a result and does not add to the list, which is why the list
        // holds a single entry.
        assertEquals(listOf("cancelled"), failures)
        assertEquals("cancelled", (identity as GoogleAuth.DeletionIdentityResult.Failed).code)
    }
}
