/*
 * Turns the observed account session into screen state and relays user actions as one-shot
 * navigation effects. State starts logged out and is replaced whole on each session emission while
 * viewModelScope is active. Actions go through onAction into a buffered shared flow that the UI
 * collects.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.airpush.domain.ObserveAccountSessionUseCase
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class MineViewModel(
    observeAccountSessionUseCase: ObserveAccountSessionUseCase,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(
        MineUiState(
            isLoggedIn = false,
            accountDisplayName = null,
            accountEmail = null,
            accountAvatarUrl = null,
        ),
    )
    /**
     * The 8-slot buffer lets tryEmit succeed without suspending while collectors lag; with no
     * replay, an effect emitted while nothing collects is not delivered.
     */
    private val mutableUiEffect = MutableSharedFlow<MineUiEffect>(extraBufferCapacity = 8)

    val uiState: StateFlow<MineUiState> = mutableUiState.asStateFlow()
    val uiEffect: SharedFlow<MineUiEffect> = mutableUiEffect.asSharedFlow()

    init {
        viewModelScope.launch {
            observeAccountSessionUseCase().collect { session ->
                val email = session?.email?.takeIf(String::isNotBlank)
                mutableUiState.value = MineUiState(
                    isLoggedIn = session != null,
                    // Fall back to the e-mail when no display name is set.
                    accountDisplayName = session?.displayName?.takeIf(String::isNotBlank) ?: email,
                    accountEmail = email,
                    accountAvatarUrl = session?.avatarUrl,
                )
            }
        }
    }

    fun onAction(action: MineUiAction) {
        when (action) {
            is MineUiAction.Open -> mutableUiEffect.tryEmit(MineUiEffect.Navigate(action.destination))
        }
    }
}
