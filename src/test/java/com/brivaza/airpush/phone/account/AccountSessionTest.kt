/*
 * Signs up through AppAccountGateway against AirPushApiServer, then checks how AuthApi.validAccess
 * treats the stored tokens. setUp starts and resets the server and shortens its token lifetime
 * through a system property. tearDown clears that property and the stored account. register
 * requests a code, reads it back from the server and completes registration, which leaves a
 * session in AccountStore.
 */
package com.brivaza.airpush.phone.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.core.model.RegistrationChallenge
import com.brivaza.airpush.domain.AccountGatewayResult
import com.brivaza.airpush.phone.settings.AndroidKeyStoreStandIn
import com.brivaza.airpush.stubs.api.AirPushApiServer
import java.security.KeyStore
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sessions against the API stub: sign-up, then the access token's refresh rules in AuthApi. */
@RunWith(RobolectricTestRunner::class)
class AccountSessionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        AirPushApiServer.start()
        AirPushApiServer.reset()
        // The stub's tokens live 30 s; the app counts a token as expired 60 s early.
        System.setProperty("airpush.stub.accessTtlSeconds", "30")
    }

    @After
    fun tearDown() {
        System.clearProperty("airpush.stub.accessTtlSeconds")
        AccountStore.clear(context)
    }

    private fun register(email: String) {
        val gateway = AppAccountGateway(context)
        val challenge = gateway.requestRegistrationCode(email, "secret-pass-1", UUID.randomUUID().toString())
        // The cast throws if the code request failed, so such a failure shows up as a
        // ClassCastException rather than an assertion.
        val challengeId = ((challenge as AccountGatewayResult.Success<RegistrationChallenge>).value).challengeId
        val session = gateway.completeRegistration(challengeId, AirPushApiServer.lastCode(email), UUID.randomUUID().toString())
        assertTrue(session is AccountGatewayResult.Success)
    }

    @Test
    fun `an expired access token is refreshed before use and the new pair is stored`() {
        register("driver@example.com")
        val signedUp = AccountStore.airPushSession(context)!!

        // A 30 s lifetime against a 60 s early margin puts a new token 30 s past its counted
        // expiry already, so validAccess refreshes it before returning.
        val access = AuthApi.validAccess(context)

        assertTrue(access.startsWith("ap_at_"))
        assertNotEquals(signedUp.accessToken, access)
        val stored = AccountStore.airPushSession(context)!!
        assertEquals(access, stored.accessToken)
        assertNotEquals(signedUp.refreshToken, stored.refreshToken)
    }

    @Test
    fun `after the keystore lost its key a new sign-up is stored again`() {
        register("driver@example.com")
        // Deleting this alias from AndroidKeyStore leaves whatever was encrypted under it
        // unreadable, and the next sign-up must still be stored.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("airpush_sensitive_aes_v1")

        register("rider@example.com")

        assertNotNull(AccountStore.airPushSession(context))
    }

    @Test
    fun `a refresh the server rejects signs the account out`() {
        register("rider@example.com")
        // After the reset the server rejects the refresh token it had issued. The short lifetime
        // forces a refresh, so validAccess returns an empty string and the account is cleared.
        AirPushApiServer.reset()

        assertEquals("", AuthApi.validAccess(context))
        assertNull(AccountStore.current(context))
    }
}
