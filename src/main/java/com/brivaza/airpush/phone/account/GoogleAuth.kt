/*
 * Obtains a Google ID token through Android Credential Manager on a foreground Activity, both for
 * sign-in and for re-confirming the account holder before account deletion. Both flows make a
 * fresh random nonce, put it into the Sign in with Google option, and turn the returned
 * CustomCredential into a GoogleIdTokenCredential through requestGoogleCredential. Sign-in reports
 * results only through the shared, mutable onSignedIn and onFailed callbacks, so callers set them
 * before calling signIn. The deletion check returns a sealed result instead, and also decodes the
 * token payload to compare nonces. Failures become short string codes, while coroutine
 * cancellation is rethrown rather than reported.
 */
package com.brivaza.airpush.phone.account

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

/**
 * 使用 Android Credential Manager 请求 Google ID Token，不经过浏览器或自定义回调页。
 */
object GoogleAuth {
    private const val TAG = "AirPushGoogleAuth"
    /**
     * 32 random bytes, encoded as unpadded URL-safe Base64, give a 43-character nonce.
     */
    private const val NONCE_BYTE_COUNT = 32

    /**
     * Verified holds a token whose payload nonce matched the request, and Failed holds one of the
     * same codes that signIn passes to onFailed.
     */
    sealed interface DeletionIdentityResult {
        class Verified(val idToken: String) : DeletionIdentityResult
        data class Failed(val code: String) : DeletionIdentityResult
    }

    /**
     * 登录成功后回调凭据。email 取自凭据的 id。
     */
    @Volatile
    var onSignedIn: ((SignedInCredential) -> Unit)? = null

    /** 登录失败或用户取消时回调错误码。 */
    @Volatile
    var onFailed: ((String) -> Unit)? = null

    /**
     * email is filled from the credential id, while displayName and avatarUrl become empty strings
     * when the credential lacks them.
     */
    data class SignedInCredential(
        val idToken: String,
        val email: String,
        val displayName: String,
        val avatarUrl: String,
    )

    /**
     * 必须由仍然前台的 Activity 调用；凭据选择 UI 展示在该 Activity 上。
     * 结果通过 onSignedIn / onFailed 回调通知；用户主动取消以 "cancelled" 通知。
     */
    suspend fun signIn(activity: Activity, serverClientId: String) {
        // ID Token audience 必须是 Web OAuth client ID；Android client ID 不能替代它。
        if (serverClientId.isBlank()) {
            // This fails before any picker UI is shown, and if onFailed is unset the caller hears
            // nothing at all.
            notifyFailure("configuration_missing")
            return
        }

        try {
            val nonce = generateNonce()
            val googleCredential = requestGoogleCredential(activity, serverClientId, nonce)
            // Null means the manager returned a credential that is not a Google ID token
            // CustomCredential.
            if (googleCredential == null) {
                notifyFailure("unexpected_credential")
                return
            }
            if (googleCredential.idToken.isBlank()) {
                notifyFailure("empty_id_token")
                return
            }
            // If onSignedIn is null, a successful credential is dropped without any report.
            onSignedIn?.invoke(
                SignedInCredential(
                    idToken = googleCredential.idToken,
                    email = googleCredential.id,
                    displayName = googleCredential.displayName.orEmpty(),
                    avatarUrl = googleCredential.profilePictureUri?.toString().orEmpty(),
                ),
            )
        } catch (_: GetCredentialCancellationException) {
            // 用户取消（点击外部、返回或关闭弹窗）不是故障，不记录错误日志。
            notifyFailure("cancelled")
        } catch (error: GoogleIdTokenParsingException) {
            Log.e(TAG, "event=google_credential_parse_failed", error)
            notifyFailure("invalid_credential")
        } catch (error: GetCredentialException) {
            // GetCredentialCancellationException is a subclass and is caught above first, so only
            // other credential failures land here, with their type logged.
            Log.e(TAG, "event=google_credential_failed type=${error.type}", error)
            notifyFailure("credential_unavailable")
        } catch (error: CancellationException) {
            // java.util.concurrent.CancellationException is a RuntimeException, so this catch must
            // come before the RuntimeException branch to let coroutine cancellation propagate.
            throw error
        } catch (error: RuntimeException) {
            Log.e(TAG, "event=google_sign_in_failed", error)
            notifyFailure("runtime_failure")
        }
    }

    /**
     * 删除账号前重新确认当前 Google 账号持有者。与登录使用同一凭据请求，
     * 并校验 ID Token 中的 nonce 与本次请求一致。
     */
    suspend fun verifyForAccountDeletion(
        activity: Activity,
        serverClientId: String,
    ): DeletionIdentityResult {
        if (serverClientId.isBlank()) {
            return DeletionIdentityResult.Failed("configuration_missing")
        }
        val nonce = generateNonce()
        return try {
            val credential = requestGoogleCredential(activity, serverClientId, nonce)
            if (credential == null) {
                DeletionIdentityResult.Failed("unexpected_credential")
            } else if (!hasExpectedNonce(credential.idToken, nonce)) {
                DeletionIdentityResult.Failed("invalid_credential")
            } else {
                DeletionIdentityResult.Verified(credential.idToken)
            }
        } catch (error: CancellationException) {
            // Put first so that cancellation is never turned into runtime_failure by the
            // RuntimeException branch below.
            throw error
        } catch (_: GetCredentialCancellationException) {
            DeletionIdentityResult.Failed("cancelled")
        } catch (_: GoogleIdTokenParsingException) {
            DeletionIdentityResult.Failed("invalid_credential")
        } catch (_: GetCredentialException) {
            DeletionIdentityResult.Failed("credential_unavailable")
        } catch (_: RuntimeException) {
            DeletionIdentityResult.Failed("runtime_failure")
        }
    }

    /**
     * 清除 Credential Manager 保存的凭据状态；失败时只记录警告。
     */
    suspend fun clearCredentialState(context: Context) {
        // runCatching also catches coroutine cancellation, which is why onFailure rethrows
        // CancellationException before logging.
        runCatching {
            val manager = CredentialManager.create(context)
            manager.clearCredentialState(ClearCredentialStateRequest())
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.w(TAG, "event=google_credential_state_clear_failed", error)
        }
    }

    /**
     * 旧版重定向回调已不再支持：忽略其中内容，并向调用方显式失败。
     */
    fun handleRedirect(uri: Uri) {
        // Only the scheme is logged, so query parameters in the redirect are never written out.
        Log.w(TAG, "event=legacy_google_redirect_ignored scheme=${uri.scheme}")
        notifyFailure("legacy_redirect_unsupported")
    }

    private suspend fun requestGoogleCredential(
        activity: Activity,
        serverClientId: String,
        nonce: String,
    ): GoogleIdTokenCredential? {
        // serverClientId becomes the token audience, and the nonce is embedded in the issued
        // token.
        val signInOption = GetSignInWithGoogleOption.Builder(serverClientId)
            .setNonce(nonce)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(signInOption)
            .build()
        val manager = CredentialManager.create(activity)
        // This suspends while the picker is shown, and it signals cancellation or unavailability
        // by throwing GetCredentialException subclasses.
        val response = manager.getCredential(activity, request)
        val credential = response.credential
        return if (
            credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            // createFrom can throw GoogleIdTokenParsingException, which both callers catch as
            // invalid_credential.
            GoogleIdTokenCredential.createFrom(credential.data)
        } else {
            null
        }
    }

    /** 校验 ID Token 载荷中的 nonce 是否与请求时一致。 */
    private fun hasExpectedNonce(idToken: String, expectedNonce: String): Boolean {
        // With limit 3, extra dots stay in the last part, so "a.b.c.d" splits into "a", "b" and
        // "c.d", and parts[1] is still the payload.
        val parts = idToken.split('.', limit = 3)
        if (parts.size != 3) return false
        return try {
            val payload = String(
                Base64.decode(parts[1], Base64.URL_SAFE),
                Charsets.UTF_8,
            )
            // optString returns an empty string when nonce is absent, and that can never equal a
            // generated 43-character nonce.
            JSONObject(payload).optString("nonce") == expectedNonce
        } catch (_: IllegalArgumentException) {
            false
        } catch (_: JSONException) {
            false
        }
    }

    private fun notifyFailure(code: String) {
        onFailed?.invoke(code)
    }

    private fun generateNonce(): String {
        val bytes = ByteArray(NONCE_BYTE_COUNT)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }
}
