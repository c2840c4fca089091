/*
 * Builds a TouchViewModel for ViewModelProvider, handing over the five use cases given to this
 * factory in constructor order. Any other requested class is rejected with an exception.
 */
package com.brivaza.airpush.feature.touch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.EnterTouchSessionUseCase
import com.brivaza.airpush.domain.ExitTouchSessionUseCase
import com.brivaza.airpush.domain.ObserveConnectionUseCase
import com.brivaza.airpush.domain.SendHandwritingUseCase
import com.brivaza.airpush.domain.SendTouchGestureUseCase

class TouchViewModelFactory(
    private val observeConnectionUseCase: ObserveConnectionUseCase,
    private val enterTouchSessionUseCase: EnterTouchSessionUseCase,
    private val sendTouchGestureUseCase: SendTouchGestureUseCase,
    private val sendHandwritingUseCase: SendHandwritingUseCase,
    private val exitTouchSessionUseCase: ExitTouchSessionUseCase,
) : ViewModelProvider.Factory {
    /**
     * T is erased at runtime, so the cast is unchecked; the isAssignableFrom test below makes it
     * hold.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This passes for TouchViewModel or any supertype of it, so requesting ViewModel itself
        // also yields a TouchViewModel.
        if (modelClass.isAssignableFrom(TouchViewModel::class.java)) {
            return TouchViewModel(
                observeConnectionUseCase,
                enterTouchSessionUseCase,
                sendTouchGestureUseCase,
                sendHandwritingUseCase,
                exitTouchSessionUseCase,
            ) as T
        }
        // Any unrelated class fails here instead of receiving a wrongly typed instance.
        throw IllegalArgumentException("Unsupported ViewModel: ${modelClass.name}")
    }
}
