/*
 * Records, through the privacy repository, that the privacy summary was shown.
 */
package com.brivaza.airpush.domain

class MarkPrivacySummaryShownUseCase(private val privacyRepository: PrivacyRepository) {
    suspend operator fun invoke() {
        privacyRepository.markPrivacySummaryShown()
    }
}
