/*
 * Creates and holds the EC key material for a cast session: self-signed TLS server identities for
 * media and file transfer, an ECDH key pair, and a pinned peer certificate fingerprint. Shared
 * state sits in three atomic references, and lazy creation and rotation lock on the object;
 * clearSession resets all three. Callers derive a shared secret from a peer's base64 SPKI key by
 * ECDH, then check HMAC-SHA256 tags over pipe-joined strings that tie a fingerprint or a request
 * to that secret. Client HTTPS trusts one certificate whose SHA-256 matches the pinned hex value.
 */
package com.brivaza.airpush.devicelink.cast

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.X509TrustManager

object CastTls {

    /**
     * Pairs a TLS server context with the lowercase hex SHA-256 of its certificate's DER encoding,
     * the value a peer pins.
     */
    data class ServerMaterials(
        val sslContext: SSLContext,
        val fingerprintSha256: String,
        val serverSocketFactory: SSLServerSocketFactory,
    )

    /**
     * publicSpkiBase64 is the X.509 SubjectPublicKeyInfo encoding of the public key, base64
     * without line breaks, the same form deriveSharedSecret expects from a peer.
     */
    data class EcdhKeyPair(
        val keyPair: KeyPair,
        val publicSpkiBase64: String,
    )

    private val mediaMaterials = AtomicReference<ServerMaterials?>(null)
    private val ecdh = AtomicReference<EcdhKeyPair?>(null)
    private val castFingerprint = AtomicReference<String?>(null)
    private val secureRandom = SecureRandom()

    /**
     * Each call makes a fresh key and certificate; unlike the media identity, nothing is cached.
     */
    internal fun createTransferMaterials(): ServerMaterials = createServerMaterials("CN=airpush-file-receive")

    /**
     * The lock-free read serves the common case, and the second read inside synchronized stops two
     * racing callers from each generating and publishing a different identity.
     */
    fun ensureMediaMaterials(): ServerMaterials {
        mediaMaterials.get()?.let { return it }
        return synchronized(this) {
            mediaMaterials.get() ?: createServerMaterials("CN=airpush-cast-media").also { mediaMaterials.set(it) }
        }
    }

    /**
     * Replaces the value under the same lock as ensureMediaMaterials, so a concurrent ensure
     * cannot publish a second identity over this one.
     */
    fun rotateMediaMaterials(): ServerMaterials {
        return synchronized(this) {
            createServerMaterials("CN=airpush-cast-media").also { mediaMaterials.set(it) }
        }
    }

    fun mediaFingerprint(): String? = mediaMaterials.get()?.fingerprintSha256

    fun ensureEcdh(): EcdhKeyPair {
        ecdh.get()?.let { return it }
        return synchronized(this) {
            ecdh.get() ?: generateEcdh().also { ecdh.set(it) }
        }
    }

    fun rotateEcdh(): EcdhKeyPair {
        return synchronized(this) {
            generateEcdh().also { ecdh.set(it) }
        }
    }

    /**
     * After this, secrets derived from the old ECDH key and tags over the old media fingerprint no
     * longer match the current state.
     */
    fun clearSession() {
        castFingerprint.set(null)
        rotateEcdh()
        rotateMediaMaterials()
    }

    fun setCastFingerprint(fp: String?) {
        // Lowercases and keeps only a 64-character value, the hex length of SHA-256; null or any
        // other length clears the pin, so a 40-character SHA-1 hex string stores null.
        castFingerprint.set(fp?.lowercase(Locale.ROOT)?.takeIf { it.length == 64 })
    }

    fun castFingerprint(): String? = castFingerprint.get()

    /**
     * Not stored in the ecdh reference, so a per-handshake key leaves the session key untouched.
     */
    fun createHandshakeKeyPair(): EcdhKeyPair = generateEcdh()

    fun deriveSharedSecret(peerSpkiBase64: String): ByteArray {
        return deriveSharedSecret(ensureEcdh(), peerSpkiBase64)
    }

    /**
     * Decodes the peer's SPKI and runs one-step ECDH, which yields a 32-byte secret on P-256. Bad
     * base64, a non-EC key or a key on another curve throws; the verify methods turn that into
     * false through runCatching.
     */
    fun deriveSharedSecret(local: EcdhKeyPair, peerSpkiBase64: String): ByteArray {
        val peerKey = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.decode(peerSpkiBase64, Base64.NO_WRAP)),
        )
        return KeyAgreement.getInstance("ECDH").apply {
            init(local.keyPair.private)
            doPhase(peerKey, true)
        }.generateSecret()
    }

    fun castMac(sharedSecret: ByteArray, fingerprintSha256: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(sharedSecret, "HmacSHA256"))
        // The message is "cast|" followed by the fingerprint. The peer must build the same string
        // for the 64-character lowercase hex tags to match.
        val bytes = mac.doFinal("cast|$fingerprintSha256".toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun verifyCastBinding(
        peerEcdhPub: String,
        fingerprintSha256: String,
        castMacHex: String,
    ): Boolean {
        // Both a SHA-256 fingerprint and an HMAC-SHA256 tag are 64 hex characters, so other
        // lengths fail before any key work.
        if (peerEcdhPub.isBlank() || fingerprintSha256.length != 64 || castMacHex.length != 64) return false
        return runCatching {
            val sharedSecret = deriveSharedSecret(peerEcdhPub)
            val expectedMac = castMac(sharedSecret, fingerprintSha256.lowercase(Locale.ROOT))
            expectedMac.equals(castMacHex.lowercase(Locale.ROOT), ignoreCase = true)
        }.getOrDefault(false)
    }

    fun requestMac(
        sharedSecret: ByteArray,
        messageType: String,
        requestId: String,
        value: String,
    ): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(sharedSecret, "HmacSHA256"))
        // For info replies the value is itself "fingerprint|validity", which gives four
        // pipe-separated fields in all.
        val bytes = mac.doFinal("$messageType|$requestId|$value".toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun verifyHandshakeInfo(
        local: EcdhKeyPair,
        requestId: String,
        peerEcdhPub: String,
        fingerprintSha256: String,
        certificateValidForMillis: Long,
        castMacHex: String,
        requestMacHex: String,
    ): Boolean {
        // Unlike verifyCastBinding, this does not lowercase the fingerprint first, so uppercase
        // hex is rejected here.
        if (!Regex("[0-9a-f]{64}").matches(fingerprintSha256)) return false
        // Accepts validity from just over 45 seconds up to 48 hours (172,800,000 ms): 45,000 fails
        // and 45,001 passes.
        if (certificateValidForMillis <= 45_000L || certificateValidForMillis > 172_800_000L) return false
        return runCatching {
            val sharedSecret = deriveSharedSecret(local, peerEcdhPub)
            val castBinding = castMac(sharedSecret, fingerprintSha256)
            val response = requestMac(
                sharedSecret,
                "p2p_info",
                requestId,
                "$fingerprintSha256|$certificateValidForMillis",
            )
            // Both tags come from one shared secret, and both must match.
            castBinding.matchesMac(castMacHex) && response.matchesMac(requestMacHex)
        }.getOrDefault(false)
    }

    fun verifyHandshakeError(
        local: EcdhKeyPair,
        requestId: String,
        peerEcdhPub: String,
        errorCode: String,
        requestMacHex: String,
    ): Boolean {
        return runCatching {
            val sharedSecret = deriveSharedSecret(local, peerEcdhPub)
            // The tag covers the request id and the error code, so it verifies only for that exact
            // pair.
            requestMac(sharedSecret, "p2p_error", requestId, errorCode).matchesMac(requestMacHex)
        }.getOrDefault(false)
    }

    // Constant-time comparison of lowercase hex MACs.
    private fun String.matchesMac(other: String): Boolean {
        // The regex rejects uppercase or wrong-length peer tags before the byte comparison.
        return Regex("[0-9a-f]{64}").matches(other) &&
            MessageDigest.isEqual(toByteArray(Charsets.US_ASCII), other.toByteArray(Charsets.US_ASCII))
    }

    fun clientSslContextForFingerprint(expectedSha256: String): SSLContext {
        val expected = expectedSha256.lowercase(Locale.ROOT)
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                // Trust rests only on hashing the leaf's DER encoding and comparing it with the
                // pinned value; the rest of the chain plays no part.
                val leaf = chain?.firstOrNull() ?: throw SSLException("empty_chain")
                if (sha256Hex(leaf.encoded) != expected) throw SSLException("cert_fp_mismatch")
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        return SSLContext.getInstance("TLS").apply {
            // No key managers are given, so the client presents no certificate.
            init(null, arrayOf(trust), secureRandom)
        }
    }

    // Hostnames are not checked; trust rests on the pinned certificate fingerprint.
    fun pinningHostnameVerifier(): HostnameVerifier = HostnameVerifier { _, _ -> true }

    fun applyPinnedHttps(connection: HttpsURLConnection, fingerprintSha256: String) {
        // Builds a new SSLContext on every call.
        val config = clientSslContextForFingerprint(fingerprintSha256)
        connection.sslSocketFactory = config.socketFactory
        connection.hostnameVerifier = pinningHostnameVerifier()
    }

    private fun createServerMaterials(dn: String): ServerMaterials {
        val keyPair = generateEcKeyPair()
        val cert = SelfSignedX509.create(keyPair, dn)
        val fp = sha256Hex(cert.encoded)

        // In-memory keystore with an empty password; kmf.init must get the same empty array to
        // unlock the entry.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
        ks.setKeyEntry("cast", keyPair.private, CharArray(0), arrayOf(cert))

        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, CharArray(0))
        val ctx = SSLContext.getInstance("TLS")
        // Null trust managers select the platform default; the server requests no client
        // certificates of its own.
        ctx.init(kmf.keyManagers, null, secureRandom)
        return ServerMaterials(ctx, fp, ctx.serverSocketFactory)
    }

    private fun generateEcdh(): EcdhKeyPair {
        return generateEcKeyPair().let { keyPair ->
            EcdhKeyPair(
                keyPair = keyPair,
                publicSpkiBase64 = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP),
            )
        }
    }

    private fun generateEcKeyPair(): KeyPair {
        val kpg = KeyPairGenerator.getInstance("EC")
        // The same curve, P-256, serves both the TLS identities and ECDH.
        kpg.initialize(ECGenParameterSpec("secp256r1"), secureRandom)
        return kpg.generateKeyPair()
    }

    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Writes two zero-padded hex digits per byte, so 32 digest bytes become the 64 characters
        // that the length checks above expect.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
