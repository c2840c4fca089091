/*
 * Encrypts and decrypts control messages with AES-GCM under keys derived from a shared master
 * secret. The constructor derives a key and a 4-byte nonce prefix per direction, and isCar swaps
 * them so one side's send values are the other's receive values. encode and decode wrap seal and
 * open in the auth_frame JSON envelope. Sequence numbers give each frame its own nonce and let the
 * receiver reject replays.
 */
package com.brivaza.airpush.devicelink

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

class SecureControlSession(
  private val isCar: Boolean,
  private val requestId: String,
  val sessionId: String,
  master: ByteArray,
) {
  private val sendDirection = if (isCar) "car-phone" else "phone-car"
  private val receiveDirection = if (isCar) "phone-car" else "car-phone"
  private val sendKey = derive(master, "$sendDirection/key")
  private val receiveKey = derive(master, "$receiveDirection/key")
  /**
   * derive mixes requestId and sessionId into every label, so keys and prefixes differ per
   * direction and per session.
   */
  private val sendPrefix = derive(master, "$sendDirection/nonce").copyOf(4)
  private val receivePrefix = derive(master, "$receiveDirection/nonce").copyOf(4)
  private var nextSendSequence = 0L
  private var lastReceiveSequence = 0L
  private var closed = false

  fun encode(message: JSONObject): JSONObject {
    val frame = seal(message.toString().toByteArray())
    return JSONObject()
      .put("v", 1)
      .put("t", "auth_frame")
      .put("sid", frame.sessionId)
      .put("seq", frame.sequence)
      .put("body", ControlAuthCrypto.base64(frame.ciphertext))
  }

  @Synchronized
  fun seal(plain: ByteArray): ControlAuthFrame {
    // Keeping nextSendSequence below Long.MAX_VALUE stops the pre-increment from overflowing. The
    // first frame is sequence 1, which the receiver's initial 0 accepts.
    check(!closed && nextSendSequence < Long.MAX_VALUE) { "session_closed" }
    require(plain.size <= ControlAuthCrypto.MAX_BODY_BYTES) { "message_size" }
    val sequence = ++nextSendSequence
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
      Cipher.ENCRYPT_MODE,
      SecretKeySpec(sendKey, "AES"),
      GCMParameterSpec(
        128,
        nonce(sendPrefix, sequence),
      ),
    )
    // The AAD binds request, session, direction and sequence, so a frame replayed elsewhere fails
    // authentication.
    cipher.updateAAD(aad(sendDirection, sequence))
    return ControlAuthFrame(sessionId, sequence, cipher.doFinal(plain))
  }

  fun decode(frame: JSONObject): JSONObject {
    require(frame.optInt("v") == 1 && frame.optString("t") == "auth_frame") {
      "frame_version"
    }
    val frameSessionId = frame.getString("sid")
    val sequence = frame.getLong("seq")
    val body = frame.getString("body")
    // The ciphertext length is bounded during base64 decoding, before open checks it again.
    val ciphertext = ControlAuthCrypto.decode(
      body,
      4194320,
    )
    val plain = open(
      ControlAuthFrame(frameSessionId, sequence, ciphertext),
    )
    return JSONObject(String(plain))
  }

  @Synchronized
  fun open(frame: ControlAuthFrame): ByteArray {
    check(!closed) { "session_closed" }
    require(frame.sessionId == sessionId) { "session_mismatch" }
    // Sequences must rise but may skip: after 5, both 6 and 9 pass, while 5 fails.
    require(frame.sequence > lastReceiveSequence) { "sequence_replay" }
    require(frame.ciphertext.size <= 4194320) {
      "message_size"
    }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
      Cipher.DECRYPT_MODE,
      SecretKeySpec(receiveKey, "AES"),
      GCMParameterSpec(
        128,
        nonce(receivePrefix, frame.sequence),
      ),
    )
    cipher.updateAAD(aad(receiveDirection, frame.sequence))
    val plain = cipher.doFinal(frame.ciphertext)
    require(plain.size <= ControlAuthCrypto.MAX_BODY_BYTES) { "message_size" }
    // The sequence advances only after doFinal authenticates the frame, so a forged high sequence
    // cannot block genuine frames.
    lastReceiveSequence = frame.sequence
    return plain
  }

  @Synchronized
  fun close() {
    if (closed) return
    closed = true
    sendKey.fill(0)
    receiveKey.fill(0)
  }

  private fun derive(master: ByteArray, label: String): ByteArray {
    return ControlAuthCrypto.mac(
      master,
      ControlAuthCrypto.fields(
        "airpush/auth/expand/v1",
        requestId,
        sessionId,
        label,
      ),
    )
  }

  // 12-byte GCM nonce: the 4-byte direction prefix followed by the sequence number.
  private fun nonce(prefix: ByteArray, sequence: Long): ByteArray {
    // ByteBuffer is big-endian, so sequence 1 gives the prefix, seven zero bytes, then 0x01.
    return ByteBuffer.allocate(12).put(prefix).putLong(sequence).array()
  }

  private fun aad(direction: String, sequence: Long): ByteArray {
    return ControlAuthCrypto.fields(
      "airpush/auth/frame/v1",
      requestId,
      sessionId,
      direction,
      sequence.toString(),
    )
  }
}
