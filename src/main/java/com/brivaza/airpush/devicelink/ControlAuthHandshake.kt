/*
 * Runs one side of a commit-then-reveal key exchange between a phone and a car under one request
 * id. Each side sends commitment(), stores the peer's via acceptCommitment, then swaps reveals;
 * acceptReveal recomputes the peer's commitment and rejects a mismatch. A transcript of both
 * reveals plus a car id then drives signed proofs, a six-digit comparison code and the session
 * key, derived from ECDH on per-instance ephemeral P-256 keys.
 */
package com.brivaza.airpush.devicelink

import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import javax.crypto.KeyAgreement
import org.json.JSONObject

class ControlAuthHandshake(val isCar: Boolean, val requestId: String, private val identity: KeyPair) {
    private val nonce = ControlAuthCrypto.base64(ControlAuthCrypto.randomBytes(32))
    private val ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val identityPublic = ControlAuthCrypto.base64(identity.public.encoded)
    private val ephemeralPublic = ControlAuthCrypto.base64(ephemeral.public.encoded)
    /**
     * Each is set at most once; a second acceptCommitment or acceptReveal fails its state check.
     */
    private var peerCommitment: String? = null
    private var peerReveal: ControlAuthReveal? = null

    init { require(ControlAuthCrypto.isRequestId(requestId)) }

    /**
     * Throws until acceptRevealValues has stored the peer's reveal.
     */
    val peerPublicKey: String get() = requireNotNull(peerReveal).identity
    val peerFingerprint: String get() = ControlAuthCrypto.fingerprint(ControlAuthCrypto.decode(peerPublicKey, 256))

    fun commitment(): String = commitmentFor(isCar, identityPublic, ephemeralPublic, nonce)

    fun acceptCommitment(commitment: String) {
        require(peerCommitment == null && commitment.matches(Regex("[0-9a-f]{64}"))) { "commitment_state" }
        peerCommitment = commitment
    }

    fun revealValues() = ControlAuthReveal(identityPublic, ephemeralPublic, nonce)

    fun reveal() = JSONObject().put("identity", identityPublic).put("ephemeral", ephemeralPublic).put("nonce", nonce)

    fun acceptReveal(reveal: JSONObject) = acceptRevealValues(ControlAuthReveal(reveal.getString("identity"), reveal.getString("ephemeral"), reveal.getString("nonce")))

    fun acceptRevealValues(reveal: ControlAuthReveal) {
        require(peerReveal == null) { "reveal_state" }
        // Called only for their checks; the parsed keys are discarded.
        ControlAuthCrypto.publicKey(reveal.identity); ControlAuthCrypto.publicKey(reveal.ephemeral)
        require(ControlAuthCrypto.decode(reveal.nonce, 32).size == 32) { "nonce_size" }
        // Recomputes with the opposite role, so this side's own commitment replayed back does not
        // match; without a prior acceptCommitment, peerCommitment is null and this always fails.
        require(commitmentFor(!isCar, reveal.identity, reveal.ephemeral, reveal.nonce) == peerCommitment) { "commitment_mismatch" }
        peerReveal = reveal
    }

    private fun commitmentFor(car: Boolean, identity: String, ephemeral: String, nonce: String): String =
        ControlAuthCrypto.hex(ControlAuthCrypto.hash(ControlAuthCrypto.fields("airpush/auth/commit/v1", if (car) "car" else "phone", requestId, identity, ephemeral, nonce)))

    private fun transcript(carId: String): ByteArray {
        require(carId.isNotBlank() && carId != "car-unknown" && carId.length <= 256) { "car_identity" }
        val reveal = requireNotNull(peerReveal)
        // Fixed phone-then-car order regardless of isCar, so both sides build identical transcript
        // bytes.
        val phone = if (isCar) reveal else revealValues(); val car = if (isCar) revealValues() else reveal
        return ControlAuthCrypto.fields("airpush/auth/transcript/v1", requestId, carId, phone.identity, phone.ephemeral, phone.nonce, car.identity, car.ephemeral, car.nonce)
    }

    /**
     * Signs under this side's role while verifyProof expects the opposite role, so a proof cannot
     * be reflected back to its sender.
     */
    fun proof(carId: String, purpose: String): String =
        ControlAuthCrypto.sign(identity, ControlAuthCrypto.fields(ControlAuthCrypto.base64(transcript(carId)), if (isCar) "car" else "phone", purpose))

    fun verifyProof(carId: String, purpose: String, signature: String): Boolean =
        ControlAuthCrypto.verify(ControlAuthCrypto.publicKey(peerPublicKey), ControlAuthCrypto.fields(ControlAuthCrypto.base64(transcript(carId)), if (isCar) "phone" else "car", purpose), signature)

    /**
     * The raw ECDH secret is MACed under the transcript hash and then zeroed, so the key depends
     * on the car id and both reveals.
     */
    private fun master(carId: String): ByteArray =
        KeyAgreement.getInstance("ECDH").apply { init(ephemeral.private); doPhase(ControlAuthCrypto.publicKey(requireNotNull(peerReveal).ephemeral), true) }.generateSecret()
            .let { try { ControlAuthCrypto.mac(ControlAuthCrypto.hash(transcript(carId)), it) } finally { it.fill(0) } }

    fun shortCode(carId: String): String {
        val key = master(carId)
        return try {
            // First four MAC bytes, read big-endian as unsigned; e.g. 0x00000F42 is 3906, which
            // becomes "003906".
            val value = ByteBuffer.wrap(ControlAuthCrypto.mac(key, "airpush/auth/sas/v1".toByteArray())).int.toLong() and 0xffffffffL
            (value % 1_000_000L).toString().padStart(6, '0')
        } finally { key.fill(0) }
    }

    /**
     * The session id is the first 32 hex characters of the transcript hash, and the master key is
     * zeroed once the session is built.
     */
    fun session(carId: String): SecureControlSession { val key = master(carId); return try { SecureControlSession(isCar, requestId, ControlAuthCrypto.hex(ControlAuthCrypto.hash(transcript(carId))).take(32), key) } finally { key.fill(0) } }
}
