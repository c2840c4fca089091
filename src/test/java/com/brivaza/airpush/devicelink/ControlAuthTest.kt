package com.brivaza.airpush.devicelink

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The pairing handshake with the car and the encrypted frames that follow it, as
 * ControlAuthHandshake and SecureControlSession hold them.
 */
class ControlAuthTest {
    private val carId = "car-0042"

    private fun identity(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** Phone and car after commit and reveal, each holding the other's commitment and reveal. */
    private fun paired(): Pair<ControlAuthHandshake, ControlAuthHandshake> {
        val requestId = ControlAuthCrypto.requestId()
        val phone = ControlAuthHandshake(isCar = false, requestId = requestId, identity = identity())
        val car = ControlAuthHandshake(isCar = true, requestId = requestId, identity = identity())
        phone.acceptCommitment(car.commitment())
        car.acceptCommitment(phone.commitment())
        phone.acceptRevealValues(car.revealValues())
        car.acceptRevealValues(phone.revealValues())
        return phone to car
    }

    @Test
    fun matchingRevealsGiveBothSidesTheSameCodeAndCrossVerifiedProofs() {
        val (phone, car) = paired()
        assertEquals(phone.shortCode(carId), car.shortCode(carId))
        assertTrue(phone.verifyProof(carId, "reveal:true", car.proof(carId, "reveal:true")))
        assertTrue(car.verifyProof(carId, "proof:true", phone.proof(carId, "proof:true")))
        // A proof for another purpose or another car id, or the phone's own proof sent back to
        // it, does not verify.
        assertFalse(phone.verifyProof(carId, "reveal:false", car.proof(carId, "reveal:true")))
        assertFalse(phone.verifyProof("car-0043", "reveal:true", car.proof(carId, "reveal:true")))
        assertFalse(phone.verifyProof(carId, "proof:true", phone.proof(carId, "proof:true")))
    }

    @Test
    fun revealThatDoesNotMatchTheCommitmentIsRefused() {
        val requestId = ControlAuthCrypto.requestId()
        val phone = ControlAuthHandshake(isCar = false, requestId = requestId, identity = identity())
        val car = ControlAuthHandshake(isCar = true, requestId = requestId, identity = identity())
        val otherCar = ControlAuthHandshake(isCar = true, requestId = requestId, identity = identity())
        phone.acceptCommitment(car.commitment())
        val error = assertThrows(IllegalArgumentException::class.java) {
            phone.acceptRevealValues(otherCar.revealValues())
        }
        assertEquals("commitment_mismatch", error.message)
        // A car fed back its own commitment and reveal refuses them: the reveal is checked under
        // the phone's role label.
        car.acceptCommitment(car.commitment())
        assertThrows(IllegalArgumentException::class.java) { car.acceptRevealValues(car.revealValues()) }
    }

    @Test
    fun framesOpenOnTheOtherSideOnlyWithIncreasingSequence() {
        val (phone, car) = paired()
        val phoneSession = phone.session(carId)
        val carSession = car.session(carId)
        assertEquals(phoneSession.sessionId, carSession.sessionId)

        val first = phoneSession.seal("""{"t":"dev_info"}""".toByteArray())
        val second = phoneSession.seal("""{"t":"text"}""".toByteArray())
        assertEquals(1L, first.sequence)
        assertArrayEquals("""{"t":"text"}""".toByteArray(), carSession.open(second))
        // An older or repeated sequence is refused once a later frame was opened.
        assertEquals("sequence_replay", assertThrows(IllegalArgumentException::class.java) { carSession.open(first) }.message)
        assertThrows(IllegalArgumentException::class.java) { carSession.open(second) }
        // A frame whose sequence was rewritten fails authentication.
        val third = phoneSession.seal("""{"t":"ring"}""".toByteArray())
        assertThrows(AEADBadTagException::class.java) { carSession.open(third.copy(sequence = 7L)) }
        // A frame does not open in its own sending direction.
        assertThrows(AEADBadTagException::class.java) { phoneSession.open(phoneSession.seal("{}".toByteArray())) }
    }
}
