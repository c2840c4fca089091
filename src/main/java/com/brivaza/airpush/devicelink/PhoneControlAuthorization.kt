/*
 * Runs the phone side of a commit-reveal authorization with a car over a raw JSON channel, then
 * hands an encrypted session to the caller. start sends dev_info, and receive takes every reply.
 * In plaintext it answers dev_info_reply with a commitment, auth_commit with a reveal and
 * auth_reveal with a proof. Later messages arrive as auth_frame envelopes decoded by the
 * SecureControlSession it builds. Any thrown check ends the attempt with one failure callback.
 */
package com.brivaza.airpush.devicelink

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import org.json.JSONObject

/**
 * A null or blank expectedCarId accepts any car id. sendRaw's Boolean result is checked during the
 * handshake, and false ends the attempt in failure.
 */
class PhoneControlAuthorization(
  context: Context,
  private val expectedCarId: String?,
  private val sendRaw: (JSONObject) -> Boolean,
  private val onWaiting: (requestId: String, code: String) -> Unit,
  private val onReady: (SecureControlSession, carId: String) -> Unit,
  private val onFailure: (code: String) -> Unit,
) {
  private val appContext = context.applicationContext
  private val requestId = ControlAuthCrypto.requestId()
  private val handshake = ControlAuthHandshake(
    false,
    requestId,
    ControlAuthCrypto.identity(IDENTITY_ALIAS),
  )
  private var carId = ""
  private var session: SecureControlSession? = null
  /**
   * The flags track progress: helloSent after auth_hello, commitReceived after auth_commit, ready
   * after auth_ready, trusted when the car's stored key matched. closed makes receive ignore
   * everything.
   */
  private var helloSent = false
  private var commitReceived = false
  private var ready = false
  private var trusted = false
  private var closed = false

  fun start(): Boolean = sendRaw(JSONObject().put("v", 1).put("t", "dev_info"))

  fun receive(message: JSONObject): JSONObject? {
    if (closed) return null
    try {
      if (message.optString("t") == "auth_frame") {
        // An auth_frame that arrives before auth_reveal has created the session throws here and
        // ends as a generic failure.
        val decoded = requireNotNull(session).decode(message)
        when (decoded.optString("t")) {
          "auth_revoked" -> {
            // A revocation naming another request is ignored, while one with no request_id
            // applies.
            if (decoded.has("request_id") && decoded.opt("request_id") != requestId) return null
            val code = if (ready || trusted) {
              "bluetooth_authorization_revoked"
            } else {
              "bluetooth_authorization_failed"
            }
            fail(code)
            return null
          }
          "auth_error" -> {
            if (decoded.has("request_id") && decoded.opt("request_id") != requestId) return null
            val code = authorizationError(decoded.optString("error"))
            // Mismatched ids already returned above, so the second test is true only when
            // request_id is missing. A busy error is ignored if it lacks an id or comes after
            // ready.
            if (code == BUSY_FAILURE_CODE && (ready || decoded.opt("request_id") != requestId)) {
              return null
            }
            fail(code)
            return null
          }
        }
        // This is the only non-null return: once ready, decoded frames other than revoked or error
        // are application traffic for the caller.
        if (ready) return decoded
        require(decoded.optString("request_id") == requestId) { "authorization_request" }
        when (decoded.optString("t")) {
          "auth_wait" -> onWaiting(requestId, handshake.shortCode(carId))
          "auth_ready" -> {
            require(decoded.optString("car_id") == carId) { "car_identity" }
            // Remember the car's key so later pairings can be recognised as trusted.
            val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val key = "car_" + ControlAuthCrypto.hex(
              ControlAuthCrypto.hash(ControlAuthCrypto.fields(carId, handshake.peerPublicKey)),
            )
            // commit() writes synchronously. If it reports false, ready stays false and the
            // attempt fails rather than succeeding without stored trust.
            check(
              preferences.edit().putString(key, handshake.peerPublicKey).commit(),
            ) { "trust_save_failed" }
            ready = true
            onReady(requireNotNull(session), carId)
          }
          else -> check(false) { "authorization_phase" }
        }
        return null
      }
      if (message.optString("t") == "auth_error") {
        // A plaintext busy counts only between auth_hello and auth_commit, and only for this
        // request. Every other plaintext auth_error is dropped.
        if (helloSent && !commitReceived && session == null &&
          message.opt("v") == 1 &&
          message.opt("request_id") == requestId &&
          message.opt("error") == "busy"
        ) {
          fail(BUSY_FAILURE_CODE)
        }
        return null
      }
      // After ready, plaintext messages other than auth_error fail the session. A repeated
      // dev_info_reply falls through below and also ends in failure.
      check(!ready) { "authenticated_frame_required" }
      if (message.optString("t") == "dev_info_reply" && !helloSent) {
        if (message.optInt("control_auth_v") != 1) {
          fail("bluetooth_authorization_upgrade_required")
          return null
        }
        helloSent = true
        val sent = sendRaw(
          JSONObject()
            .put("v", 1)
            .put("t", "auth_hello")
            .put("request_id", requestId)
            .put("commitment", handshake.commitment()),
        )
        check(sent)
        return null
      }
      require(
        message.optInt("v") == 1 &&
          message.optString("request_id") == requestId &&
          message.toString().length <= 16384,
      ) { "authorization_request" }
      when (message.optString("t")) {
        "auth_commit" -> {
          carId = message.getString("car_id")
          require(
            carId.isNotBlank() && carId != "car-unknown" &&
              carId.length <= 256,
          ) { "car_identity" }
          require(expectedCarId.isNullOrBlank() || expectedCarId == carId) {
            "car_identity_mismatch"
          }
          handshake.acceptCommitment(message.getString("commitment"))
          commitReceived = true
          // Falls back to Build.MODEL when the device name is unset or blank. The 1024 limit
          // counts encoded bytes, so multibyte names reach it sooner.
          val name = Settings.Global.getString(appContext.contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf(String::isNotBlank) ?: Build.MODEL
          require(name.toByteArray().size <= 1024) { "phone_name_size" }
          val sent = sendRaw(
            JSONObject()
              .put("v", 1)
              .put("t", "auth_reveal")
              .put("request_id", requestId)
              .put("name", name)
              .put("reveal", handshake.reveal()),
          )
          check(sent)
        }
        "auth_reveal" -> {
          require(message.optString("car_id") == carId) { "car_identity" }
          handshake.acceptReveal(message.getJSONObject("reveal"))
          val phoneTrusted = message.optBoolean("phone_trusted", false)
          // The proof label includes the received phone_trusted value, so that flag is covered by
          // the car's proof.
          require(handshake.verifyProof(carId, "reveal:$phoneTrusted", message.getString("proof"))) {
            "car_signature"
          }
          val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
          // The preference key hashes the car id with the peer key, and trust needs the stored
          // value to equal the current key. A car presenting a new key is therefore untrusted.
          val key = "car_" + ControlAuthCrypto.hex(
            ControlAuthCrypto.hash(ControlAuthCrypto.fields(carId, handshake.peerPublicKey)),
          )
          val previouslyTrusted = preferences.getString(key, null)
          trusted = previouslyTrusted == handshake.peerPublicKey
          // The session exists before auth_proof goes out, so the car's auth_frame replies can be
          // decoded.
          session = handshake.session(carId)
          val sent = sendRaw(
            JSONObject()
              .put("v", 1)
              .put("t", "auth_proof")
              .put("request_id", requestId)
              .put("car_trusted", trusted)
              .put("proof", handshake.proof(carId, "proof:$trusted")),
          )
          check(sent)
        }
        else -> check(false) { "authorization_upgrade_required" }
      }
    } catch (error: Exception) {
      Log.w("AirPushControlAuth", "event=control_authorization_failed reason=${error.javaClass.simpleName}")
      // Every exception, including failed require and check calls, collapses to this code, and
      // only the exception class name is logged.
      fail("bluetooth_authorization_failed")
    }
    return null
  }

  /**
   * Before ready, the car is told to drop the request without checking the send result. Unlike
   * fail, no callback fires.
   */
  fun cancel() {
    if (closed) return
    if (!ready) {
      sendRaw(JSONObject().put("v", 1).put("t", "auth_cancel").put("request_id", requestId))
    }
    close()
  }

  fun close() {
    if (closed) return
    closed = true
    session?.close()
    session = null
  }

  /**
   * The closed guard makes onFailure fire at most once and never after cancel or close.
   */
  private fun fail(code: String) {
    if (closed) return
    close()
    onFailure(code)
  }

  /**
   * Unknown or empty reasons map to the generic failure code.
   */
  private fun authorizationError(reason: String): String {
    return when (reason) {
      "rejected" -> "bluetooth_authorization_rejected"
      "cancelled" -> "bluetooth_authorization_cancelled"
      "authorization_timeout", "timeout" -> "bluetooth_authorization_timeout"
      "busy", "authorization_busy" -> "bluetooth_authorization_busy"
      "upgrade_required" -> "bluetooth_authorization_upgrade_required"
      else -> "bluetooth_authorization_failed"
    }
  }

  companion object {
    const val BUSY_FAILURE_CODE = "bluetooth_authorization_busy"
    private const val PREFERENCES = "control_authorization_v1"
    private const val IDENTITY_ALIAS = "airpush.phone.control.identity.v1"
  }
}
