/*
 * Builds a self-signed X.509 certificate for an EC key pair by hand-encoding DER. The
 * tbsCertificate is assembled from small tag-length-value helpers and signed with SHA256withECDSA.
 * It is then wrapped with the algorithm identifier and signature bit string and parsed back
 * through CertificateFactory. The same DN serves as issuer and subject, and every helper goes
 * through der for its header bytes.
 */
package com.brivaza.airpush.devicelink.cast

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SelfSignedX509 {
    private const val OID_CN = "2.5.4.3"
    private const val OID_ECDSA_WITH_SHA256 = "1.2.840.10045.4.3.2"

    fun create(
        keyPair: KeyPair,
        dn: String,
        validDays: Int = 2,
    ): X509Certificate {
        // Validity starts one minute in the past. With the default validDays of 2, notAfter is now
        // plus 172,800,000 ms, and the Long literals keep that multiplication in Long.
        val now = System.currentTimeMillis()
        val notBefore = Date(now - 60_000L)
        val notAfter = Date(now + validDays * 24L * 60L * 60L * 1000L)
        // A random non-negative serial of up to 64 bits. BigInteger.toByteArray adds a leading
        // zero byte when the top bit is set, so the INTEGER stays positive.
        val serial = BigInteger(64, SecureRandom())
        // The X.509-encoded public key is already a SubjectPublicKeyInfo structure, so it goes
        // into the TBS as-is.
        val subjectPublicKeyInfo = keyPair.public.encoded
        val issuerDn = encodeDn(dn)
        val subjectDn = encodeDn(dn)
        val tbsCertificate = encodeTbs(
            serial = serial,
            issuerDn = issuerDn,
            subjectDn = subjectDn,
            notBefore = notBefore,
            notAfter = notAfter,
            subjectPublicKeyInfo = subjectPublicKeyInfo,
        )
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keyPair.private)
            update(tbsCertificate)
            sign()
        }
        val certificateDer = derSequence(
            tbsCertificate,
            derSequence(derOid(OID_ECDSA_WITH_SHA256)),
            derBitString(signature),
        )
        // Parsing the DER back yields a standard X509Certificate and throws CertificateException
        // if the encoding is malformed.
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certificateDer)) as X509Certificate
    }

    private fun encodeTbs(
        serial: BigInteger,
        issuerDn: ByteArray,
        subjectDn: ByteArray,
        notBefore: Date,
        notAfter: Date,
        subjectPublicKeyInfo: ByteArray,
    ): ByteArray = derSequence(
        // Version field: v3 is encoded as 2
        derContext(0, derInteger(BigInteger.valueOf(2L))),
        derInteger(serial),
        derSequence(derOid(OID_ECDSA_WITH_SHA256)),
        issuerDn,
        derSequence(derUtcTime(notBefore), derUtcTime(notAfter)),
        subjectDn,
        subjectPublicKeyInfo,
    )

    /**
     * Accepts a bare name or one starting with CN= and encodes it as a Name with one RDN holding a
     * single common-name attribute.
     */
    private fun encodeDn(cn: String): ByteArray {
        val value = cn.removePrefix("CN=")
        val attribute = derSequence(derOid(OID_CN), derUtf8(value))
        return derSequence(derSet(attribute))
    }

    private fun derSequence(vararg contents: ByteArray): ByteArray =
        der(0x30, contents.fold(ByteArray(0)) { acc, b -> acc + b })

    private fun derSet(content: ByteArray): ByteArray = der(0x31, content)

    private fun derInteger(value: BigInteger): ByteArray = der(0x02, value.toByteArray())

    private fun derUtf8(value: String): ByteArray = der(0x0C, value.toByteArray(Charsets.UTF_8))

    /**
     * The leading zero byte records that no bits of the last byte are unused.
     */
    private fun derBitString(value: ByteArray): ByteArray = der(0x03, byteArrayOf(0) + value)

    /**
     * Formats the date in UTC with a two-digit year and a trailing Z, as UTCTime requires.
     */
    private fun derUtcTime(date: Date): ByteArray {
        val sdf = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return der(0x17, sdf.format(date).toByteArray(Charsets.US_ASCII))
    }

    /**
     * The first two arcs share one byte, so 2.5 becomes 85. Later arcs of 128 or more are split
     * into 7-bit groups, so 840 becomes 0x86 0x48.
     */
    private fun derOid(oid: String): ByteArray {
        val parts = oid.split('.').map { it.toInt() }
        val body = ArrayList<Byte>()
        body.add((parts[0] * 40 + parts[1]).toByte())
        for (i in 2 until parts.size) {
            var v = parts[i]
            if (v < 128) {
                body.add(v.toByte())
            } else {
                // Base-128 encoding, most significant group first, continuation bit on all but the last
                val stack = ArrayList<Int>()
                stack.add(v and 0x7f)
                v = v ushr 7
                while (v > 0) {
                    stack.add((v and 0x7f) or 0x80)
                    v = v ushr 7
                }
                for (j in stack.size - 1 downTo 0) {
                    body.add(stack[j].toByte())
                }
            }
        }
        return der(0x06, body.toByteArray())
    }

    /**
     * Sets the context-specific constructed bits, so tag 0 becomes 0xA0 for the explicit version
     * wrapper.
     */
    private fun derContext(tag: Int, content: ByteArray): ByteArray = der(tag or 0xA0, content)

    /**
     * For example, a length of 200 gives 0x81 0xC8 and a length of 300 gives 0x82 0x01 0x2C.
     */
    private fun der(tag: Int, content: ByteArray): ByteArray {
        val len = content.size
        // Short form below 128, otherwise long form with one or two length bytes
        val lenBytes = when {
            len < 128 -> byteArrayOf(len.toByte())
            len < 256 -> byteArrayOf(0x81.toByte(), len.toByte())
            else -> byteArrayOf(0x82.toByte(), (len ushr 8).toByte(), len.toByte())
        }
        return byteArrayOf(tag.toByte()) + lenBytes + content
    }
}
