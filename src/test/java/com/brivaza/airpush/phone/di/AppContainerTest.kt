/*
 * Builds AppContainer and runs registration and logout through its use cases, checking that the
 * session exposed by observeAccountSessionUseCase follows them. setUp installs
 * AndroidKeyStoreStandIn and starts and resets AirPushApiServer, so the registration code can be
 * read back with lastCode.
 */
package com.brivaza.airpush.phone.di

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.RegistrationChallenge
import com.brivaza.airpush.phone.settings.AndroidKeyStoreStandIn
import com.brivaza.airpush.stubs.api.AirPushApiServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The whole graph is built from real classes, and the account session flows through it. */
@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        AirPushApiServer.start()
        AirPushApiServer.reset()
    }

    @Test
    fun `a sign-up reaches the observed session and a logout clears it`() = runBlocking {
        val container = AppContainer(context)
        val email = "graph@example.com"
        val challenge = container.requestRegistrationCodeUseCase(email, "secret-pass-1", UUID.randomUUID().toString(), "t1")
        // The cast throws if the code request did not succeed, and the test stops there.
        val challengeId = (challenge as OperationResult.Success<RegistrationChallenge>).value.challengeId

        container.completeRegistrationUseCase(challengeId, AirPushApiServer.lastCode(email), UUID.randomUUID().toString(), "t2")

        // value is read right after the use case returns, so the session must be published before
        // completeRegistrationUseCase returns. The same holds for clearing it on logout.
        assertEquals(email, container.observeAccountSessionUseCase().value?.email)
        container.logoutAccountUseCase("t3")
        assertNull(container.observeAccountSessionUseCase().value)
    }
}
