/*
 * Returns the privacy repository's settings StateFlow of AppSettings to callers without any
 * transformation.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AppSettings
import kotlinx.coroutines.flow.StateFlow

class ObservePrivacySettingsUseCase(private val privacyRepository: PrivacyRepository) {
    operator fun invoke(): StateFlow<AppSettings> = privacyRepository.settings
}
