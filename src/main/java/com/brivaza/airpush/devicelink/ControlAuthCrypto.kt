/*
 * Provides the crypto used to authenticate the control link: an identity key pair kept in Android
 * Keystore, random request ids, SHA-256 hashes and fingerprints, size-limited Base64 decoding,
 * length-prefixed field encoding, HMAC-SHA256, and ECDSA signing and verification. Callers build
 * message bytes with fields and then sign or mac them. A peer's key goes through publicKey, and
 * its proofs go through verify. Both pass through decode, so the size limits apply before any
 * parsing.
 */
package com.brivaza.airpush.devicelink

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object ControlAuthCrypto {
    const val VERSION = 1
    const val MAX_BODY_BYTES = 4_194_304
    const val MAX_FRAME_BYTES = 6_291_456
    private val random = SecureRandom()
    private val identityLock = Any()
    private val p256Order = BigInteger(
        "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",
        16,
    )

    /**
     * The lock stops two concurrent callers from both generating a key for a new alias. The first
     * call creates the key in AndroidKeyStore. Later calls find that key by alias and pair it with
     * the public key from its certificate.
     */
    fun identity(alias: String): KeyPair = synchronized(identityLock) {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey
        if (privateKey != null) {
            KeyPair(keyStore.getCertificate(alias).publicKey, privateKey)
        } else {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    )
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build(),
                )
            }.generateKeyPair()
        }
    }

    fun randomBytes(length: Int): ByteArray = ByteArray(length).also(random::nextBytes)

    fun requestId(): String = hex(randomBytes(16))

    fun isRequestId(value: String): Boolean = Regex("[0-9a-f]{32}").matches(value)

    /**
     * Masking with 0xFF keeps a negative byte to two digits, so -1 becomes ff. The 16 bytes from
     * requestId therefore give the 32 lowercase digits that isRequestId expects.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    fun hash(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun fingerprint(publicKey: ByteArray): String = hex(hash(publicKey))

    fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun decode(value: String, maxBytes: Int): ByteArray {
        // Oversized text is rejected before decoding, because each 3 bytes need 4 characters. A
        // maxBytes of 256 allows (258/3)*4 = 344 characters, and the Long math avoids overflow for
        // large limits.
        if (value.length > ((maxBytes + 2L) / 3L * 4L).toInt()) {
            throw IllegalArgumentException("encoded_size")
        }
        val bytes = Base64.getDecoder().decode(value)
        require(bytes.size <= maxBytes) { "decoded_size" }
        return bytes
    }

    fun publicKey(value: String): PublicKey {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode(value, 256)))
        // Only EC keys whose curve order equals p256Order pass; any other key throws
        // identity_curve.
        require(key is ECPublicKey && key.params.order == p256Order) { "identity_curve" }
        return key
    }

    fun fields(vararg values: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).use { output ->
            values.forEach { value ->
                val encoded = value.toByteArray(Charsets.UTF_8)
                // Each value is written as a 4-byte big-endian length followed by its UTF-8 bytes,
                // so ("a","bc") and ("ab","c") encode differently.
                output.writeInt(encoded.size)
                output.write(encoded)
            }
        }
    }.toByteArray()

    fun mac(key: ByteArray, bytes: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal(bytes)
    }

    fun sign(pair: KeyPair, bytes: ByteArray): String = Signature.getInstance("SHA256withECDSA").run {
        initSign(pair.private)
        update(bytes)
        base64(sign())
    }

    fun verify(publicKey: PublicKey, bytes: ByteArray, proof: String): Boolean =
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(bytes)
            // A proof that is malformed Base64 or longer than 128 bytes makes decode throw instead
            // of returning false.
            verify(decode(proof, 128))
        }
}
