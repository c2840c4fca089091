/*
 * Builds CastViewModel for the lifecycle ViewModel machinery, giving it the five cast use cases
 * and the media-availability check that the factory holds. Every view model this factory creates
 * gets these same dependency instances.
 */
package com.brivaza.airpush.feature.cast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.ObserveCastUseCase
import com.brivaza.airpush.domain.SeekCastUseCase
import com.brivaza.airpush.domain.SetCastPlayingUseCase
import com.brivaza.airpush.domain.StartCastUseCase
import com.brivaza.airpush.domain.StopCastUseCase

class CastViewModelFactory(
    private val observeCastUseCase: ObserveCastUseCase,
    private val startCastUseCase: StartCastUseCase,
    private val setCastPlayingUseCase: SetCastPlayingUseCase,
    private val seekCastUseCase: SeekCastUseCase,
    private val stopCastUseCase: StopCastUseCase,
    private val mediaAvailable: (String) -> Boolean,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom lets a request for CastViewModel or any of its supertypes through. Any
        // other class fails here with a clear message instead of at the unchecked cast below.
        if (!modelClass.isAssignableFrom(CastViewModel::class.java)) {
            throw IllegalArgumentException("Unsupported ViewModel: ${modelClass.name}")
        }
        return CastViewModel(
            observeCastUseCase = observeCastUseCase,
            startCastUseCase = startCastUseCase,
            setCastPlayingUseCase = setCastPlayingUseCase,
            seekCastUseCase = seekCastUseCase,
            stopCastUseCase = stopCastUseCase,
            mediaAvailable = mediaAvailable,
        ) as T
    }
}
