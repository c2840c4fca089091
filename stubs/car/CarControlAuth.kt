/*
 * A STAND-IN CAR for development and tests (not the product's car software): the car's half of the
 * pairing handshake and of the encrypted control frames, written from the protocol description
 * with the JDK only (P-256 identity and ephemeral keys, commit / reveal, ECDSA proofs, ECDH,
 * HMAC-SHA256, the short code, AES-256-GCM frames with strictly increasing sequence numbers).
 */
package com.brivaza.airpush.stubs.car

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** The primitives of the control protocol, as the car computes them. */
internal object CarCrypto {
    private val random = SecureRandom()

    fun newP256(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun unb64(value: String): ByteArray = Base64.getDecoder().decode(value)

    /** Each value as a 4-byte big-endian length followed by its UTF-8 bytes. */
    fun fields(vararg values: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            values.forEach { value ->
                val encoded = value.toByteArray(Charsets.UTF_8)
                out.writeInt(encoded.size)
                out.write(encoded)
            }
        }
        return bytes.toByteArray()
    }

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    fun publicKey(spkiBase64: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(spkiBase64)))

    fun sign(key: PrivateKey, data: ByteArray): String =
        Signature.getInstance("SHA256withECDSA").run { initSign(key); update(data); b64(sign()) }

    fun verify(key: PublicKey, data: ByteArray, signature: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(data); verify(unb64(signature)) }
    }.getOrDefault(false)

    fun ecdh(own: PrivateKey, peer: PublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH").run { init(own); doPhase(peer, true); generateSecret() }
}

/**
 * One pairing attempt on the car's side, from auth_hello to the session. Each step returns the
 * message the car answers with, or throws when the phone's message does not check out.
 */
internal class CarPairing(
    private val carId: String,
    private val identity: KeyPair,
    val requestId: String,
    private val phoneCommitment: String,
) {
    private val ephemeral = CarCrypto.newP256()
    private val identityText = CarCrypto.b64(identity.public.encoded)
    private val ephemeralText = CarCrypto.b64(ephemeral.public.encoded)
    private val nonce = CarCrypto.b64(CarCrypto.randomBytes(32))
    private var phoneIdentity = ""
    private var phoneEphemeral = ""
    private var phoneNonce = ""
    var phoneName = ""
        private set
    var phoneTrusted = false
        private set

    init {
        require(Regex("[0-9a-f]{32}").matches(requestId)) { "request_id" }
        require(Regex("[0-9a-f]{64}").matches(phoneCommitment)) { "commitment" }
    }

    /** The phone's identity key (SPKI, base64) once it is revealed. */
    val phoneKey: String get() = phoneIdentity

    fun commit(): JSONObject = JSONObject().put("v", 1).put("t", "auth_commit").put("request_id", requestId)
        .put("car_id", carId).put("commitment", commitment("car", identityText, ephemeralText, nonce))

    /** Checks the phone's reveal against its commitment and answers with the car's reveal and proof. */
    fun reveal(message: JSONObject, isTrusted: (String) -> Boolean): JSONObject {
        val reveal = message.getJSONObject("reveal")
        val phoneIdentityText = reveal.getString("identity")
        val ephemeralKey = reveal.getString("ephemeral")
        val phoneNonceText = reveal.getString("nonce")
        CarCrypto.publicKey(phoneIdentityText)
        CarCrypto.publicKey(ephemeralKey)
        require(CarCrypto.unb64(phoneNonceText).size == 32) { "nonce_size" }
        require(commitment("phone", phoneIdentityText, ephemeralKey, phoneNonceText) == phoneCommitment) { "commitment_mismatch" }
        phoneIdentity = phoneIdentityText
        phoneEphemeral = ephemeralKey
        phoneNonce = phoneNonceText
        phoneName = message.optString("name")
        phoneTrusted = isTrusted(phoneIdentityText)
        return JSONObject().put("v", 1).put("t", "auth_reveal").put("request_id", requestId).put("car_id", carId)
            .put("reveal", JSONObject().put("identity", identityText).put("ephemeral", ephemeralText).put("nonce", nonce))
            .put("phone_trusted", phoneTrusted)
            .put("proof", CarCrypto.sign(identity.private, proofBytes("car", "reveal:$phoneTrusted")))
    }

    /** Verifies the phone's proof; returns whether the phone says it trusts this car already. */
    fun acceptProof(message: JSONObject): Boolean {
        val carTrusted = message.optBoolean("car_trusted", false)
        require(
            CarCrypto.verify(
                CarCrypto.publicKey(phoneIdentity),
                proofBytes("phone", "proof:$carTrusted"),
                message.getString("proof"),
            ),
        ) { "phone_signature" }
        return carTrusted
    }

    /** The six digits both screens show. */
    fun shortCode(): String {
        val value = ByteBuffer.wrap(CarCrypto.hmac(master(), "airpush/auth/sas/v1".toByteArray())).int.toLong() and 0xffffffffL
        return (value % 1_000_000L).toString().padStart(6, '0')
    }

    fun session(): CarFrameSession =
        CarFrameSession(requestId, CarCrypto.hex(CarCrypto.sha256(transcript())).take(32), master())

    private fun commitment(role: String, identity: String, ephemeralKey: String, nonceText: String): String =
        CarCrypto.hex(CarCrypto.sha256(CarCrypto.fields("airpush/auth/commit/v1", role, requestId, identity, ephemeralKey, nonceText)))

    private fun transcript(): ByteArray = CarCrypto.fields(
        "airpush/auth/transcript/v1", requestId, carId,
        phoneIdentity, phoneEphemeral, phoneNonce,
        identityText, ephemeralText, nonce,
    )

    private fun proofBytes(role: String, purpose: String): ByteArray =
        CarCrypto.fields(CarCrypto.b64(transcript()), role, purpose)

    private fun master(): ByteArray {
        val secret = CarCrypto.ecdh(ephemeral.private, CarCrypto.publicKey(phoneEphemeral))
        return CarCrypto.hmac(CarCrypto.sha256(transcript()), secret)
    }
}

/** The AES-GCM control frames of one session: car-phone to send, phone-car to receive. */
internal class CarFrameSession(private val requestId: String, val sessionId: String, master: ByteArray) {
    private val sendKey = derive(master, "car-phone/key")
    private val sendPrefix = derive(master, "car-phone/nonce").copyOf(4)
    private val receiveKey = derive(master, "phone-car/key")
    private val receivePrefix = derive(master, "phone-car/nonce").copyOf(4)
    private var sendSequence = 0L
    private var receiveSequence = 0L

    @Synchronized
    fun seal(message: JSONObject): JSONObject {
        val sequence = ++sendSequence
        val cipher = cipher(Cipher.ENCRYPT_MODE, sendKey, sendPrefix, "car-phone", sequence)
        val body = cipher.doFinal(message.toString().toByteArray(Charsets.UTF_8))
        return JSONObject().put("v", 1).put("t", "auth_frame").put("sid", sessionId).put("seq", sequence)
            .put("body", CarCrypto.b64(body))
    }

    @Synchronized
    fun open(frame: JSONObject): JSONObject {
        require(frame.optInt("v") == 1 && frame.optString("sid") == sessionId) { "frame_session" }
        val sequence = frame.getLong("seq")
        require(sequence > receiveSequence) { "sequence_replay" }
        val cipher = cipher(Cipher.DECRYPT_MODE, receiveKey, receivePrefix, "phone-car", sequence)
        val plain = cipher.doFinal(CarCrypto.unb64(frame.getString("body")))
        receiveSequence = sequence
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    private fun cipher(mode: Int, key: ByteArray, prefix: ByteArray, direction: String, sequence: Long): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ByteBuffer.allocate(12).put(prefix).putLong(sequence).array()))
            updateAAD(CarCrypto.fields("airpush/auth/frame/v1", requestId, sessionId, direction, sequence.toString()))
        }

    private fun derive(master: ByteArray, label: String): ByteArray =
        CarCrypto.hmac(master, CarCrypto.fields("airpush/auth/expand/v1", requestId, sessionId, label))
}
