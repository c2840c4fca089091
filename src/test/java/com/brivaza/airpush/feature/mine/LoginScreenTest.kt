/*
 * Hosts LoginScreen directly and records every action it sends through its action callback, so the
 * tests see only the screen's own input handling. The agreement checkbox lives in remembered state
 * owned by the test content, so the screen can change it through its callback. The tests type into
 * text fields by index, tap controls by their string resources, and compare the recorded actions.
 */
package com.brivaza.airpush.feature.mine

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.brivaza.airpush.declaringComposeActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = declaringComposeActivity(compose)

    private val actions = mutableListOf<AccountUiAction>()

    private fun text(id: Int) = ApplicationProvider.getApplicationContext<Context>().getString(id)

    /**
     * The agreement state is kept in remember and written back by the callback, so agreeing in the
     * dialog is seen on recomposition.
     */
    private fun showLogin(agreementChecked: Boolean) = compose.setContent {
        var checked by remember { mutableStateOf(agreementChecked) }
        LoginScreen(AccountUiState(null, false), null, false, checked, { checked = it }, { actions += it }, {}, {}, {}, {}, Modifier.fillMaxSize())
    }

    /**
     * Text fields are picked by their order on screen, so index 0 is the email field and 1 is the
     * second field of the current mode.
     */
    private fun typeInto(index: Int, value: String) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(value)

    @Test
    fun passwordLoginWaitsForTheAgreementThenSendsTheTypedCredentials() {
        showLogin(agreementChecked = false)
        // The surrounding spaces check that the email is trimmed in the sent action.
        typeInto(0, " driver@example.com ")
        typeInto(1, "secret")

        compose.onNodeWithText(text(R.string.login_page_login)).performClick()
        // Without agreement the tap sends nothing.
        assertTrue(actions.isEmpty())
        // Agreeing happens in a dialog, so the earlier tap must have opened one.
        compose.onNodeWithText(text(R.string.login_agreement_dialog_agree)).performClick()
        compose.onNodeWithText(text(R.string.login_page_login)).performClick()

        // Exactly one password login results from agreeing and tapping again.
        val login = actions.single() as AccountUiAction.AuthenticatePassword
        assertEquals("driver@example.com" to "secret", login.email to login.password)
    }

    @Test
    fun emailCodeAndGoogleSignInSendTheirActions() {
        showLogin(agreementChecked = true)
        // Switches the page to email-code sign-in before any field is filled.
        compose.onNodeWithText(text(R.string.ui_login_email)).performClick()
        typeInto(0, "driver@example.com")
        compose.onNodeWithText(text(R.string.login_page_send_code)).performClick()
        // The letter in "12a3456" must be dropped, leaving the code "123456" in the action.
        typeInto(1, "12a3456")
        compose.onNodeWithText(text(R.string.login_page_login)).performClick()
        // The Google button is found by its content description because it has no text.
        compose.onNodeWithContentDescription(text(R.string.login_page_google_description)).performClick()

        assertEquals(
            listOf(
                AccountUiAction.SendEmailCode("driver@example.com"),
                AccountUiAction.AuthenticateEmail("driver@example.com", "123456"),
                AccountUiAction.RequestGoogleSignIn,
            ),
            actions,
        )
    }
}
