/*
 * Supplies ViewModelProvider with a HandwritingViewModel built around the given send use case.
 */
package com.brivaza.airpush.feature.transfer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.SendHandwritingWithFallbackUseCase

class HandwritingViewModelFactory(
    private val sendHandwritingWithFallbackUseCase: SendHandwritingWithFallbackUseCase,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // require throws IllegalArgumentException when the requested class cannot hold a
        // HandwritingViewModel, so the unchecked cast below only runs for compatible types.
        require(modelClass.isAssignableFrom(HandwritingViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return HandwritingViewModel(
            sendHandwritingWithFallbackUseCase = sendHandwritingWithFallbackUseCase,
        ) as T
    }
}
