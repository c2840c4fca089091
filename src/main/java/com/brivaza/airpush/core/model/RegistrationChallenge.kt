/*
 * Carries a challenge id with expiry and resend delays, both in seconds.
 */
package com.brivaza.airpush.core.model

data class RegistrationChallenge(
    val challengeId: String,
    val expiresInSeconds: Long,
    val resendAfterSeconds: Long,
)
