/*
 * Builds PrivacyViewModel for ViewModelProvider by passing the five use cases it was given
 * straight into the constructor, so every view model it creates gets those same instances.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.CheckPrivacyGateUseCase
import com.brivaza.airpush.domain.MarkPrivacySummaryShownUseCase
import com.brivaza.airpush.domain.ObservePrivacySettingsUseCase
import com.brivaza.airpush.domain.SetFeatureConsentUseCase
import com.brivaza.airpush.domain.UpdateSystemPermissionStateUseCase

internal class PrivacyViewModelFactory(
    private val observePrivacySettingsUseCase: ObservePrivacySettingsUseCase,
    private val checkPrivacyGateUseCase: CheckPrivacyGateUseCase,
    private val setFeatureConsentUseCase: SetFeatureConsentUseCase,
    private val updateSystemPermissionStateUseCase: UpdateSystemPermissionStateUseCase,
    private val markPrivacySummaryShownUseCase: MarkPrivacySummaryShownUseCase,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless the requested class is PrivacyViewModel or a
        // supertype of it; asking for ViewModel passes, asking for an unrelated subclass fails.
        require(modelClass.isAssignableFrom(PrivacyViewModel::class.java))
        // The cast cannot be checked at runtime because of type erasure; the require above is what
        // makes it hold.
        @Suppress("UNCHECKED_CAST")
        return PrivacyViewModel(
            observePrivacySettingsUseCase = observePrivacySettingsUseCase,
            checkPrivacyGateUseCase = checkPrivacyGateUseCase,
            setFeatureConsentUseCase = setFeatureConsentUseCase,
            updateSystemPermissionStateUseCase = updateSystemPermissionStateUseCase,
            markPrivacySummaryShownUseCase = markPrivacySummaryShownUseCase,
        ) as T
    }
}
