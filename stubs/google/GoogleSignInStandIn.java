/*
 * GoogleSignInStandIn: a STAND-IN for Google sign-in through Credential Manager, for development and
 * tests only (Robolectric).
 *
 * androidx.credentials on API 34+ hands a GetCredentialRequest to the framework's
 * android.credentials.CredentialManager (CredentialProviderFrameworkImpl); under Robolectric nothing
 * answers that service. This shadow answers it in place of the system and the Google account chooser,
 * so the app's own GoogleAuth code runs unchanged:
 *   getCredential         for a Sign in with Google option (GetSignInWithGoogleOption): a Google ID
 *                         token credential for the account below, whose ID token is the unsigned JWT
 *                         the API replacement accepts (AirPushApiServer.googleIdToken), built from the
 *                         request: aud/azp = its server client id, nonce = its nonce. Any other option
 *                         gets "no credential". With cancel set: the user cancelled the chooser.
 *   clearCredentialState  done.
 * The account is a fixed test identity (a real sign-in would show a chooser); tests set email / name.
 * Registered for every Robolectric run through shadows= in src/test/resources/robolectric.properties.
 */
package com.brivaza.airpush.stubs.google;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import com.brivaza.airpush.stubs.api.AirPushApiServer;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class GoogleSignInStandIn {
    public static final String DEFAULT_EMAIL = "google.user@example.com";
    public static final String DEFAULT_NAME = "Google User";

    /** The Google account the next sign-in answers with. */
    public static volatile String email = DEFAULT_EMAIL;
    public static volatile String name = DEFAULT_NAME;
    /** When set, every sign-in ends as if the user closed the chooser. */
    public static volatile boolean cancel;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                 Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (cancel) {
            executor.execute(() -> callback.onError(
                new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "chooser closed")));
            return;
        }
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) continue;
            GetSignInWithGoogleOption google = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData());
            String account = email, displayName = name;
            String idToken = AirPushApiServer.googleIdToken(google.getServerClientId(), account, displayName, google.getNonce());
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(account).setIdToken(idToken).setDisplayName(displayName).build();
            executor.execute(() -> callback.onResult(
                new GetCredentialResponse(new Credential(credential.getType(), credential.getData()))));
            return;
        }
        executor.execute(() -> callback.onError(
            new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google option in the request")));
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                        Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
