/*
 * Creates NetworkShareViewModel with the two use cases it holds for ViewModelProvider, rejecting
 * any other requested class.
 */
package com.brivaza.airpush.feature.networkshare

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.brivaza.airpush.domain.ShareNetworkUseCase
import com.brivaza.airpush.domain.StopNetworkShareUseCase

class NetworkShareViewModelFactory(
    private val shareNetworkUseCase: ShareNetworkUseCase,
    private val stopNetworkShareUseCase: StopNetworkShareUseCase
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also passes for supertypes such as ViewModel, which the new instance
        // can be cast to, so the unchecked cast holds.
        if (modelClass.isAssignableFrom(NetworkShareViewModel::class.java)) {
            return NetworkShareViewModel(
                shareNetworkUseCase = shareNetworkUseCase,
                stopNetworkShareUseCase = stopNetworkShareUseCase
            ) as T
        }
        throw IllegalArgumentException("Unsupported ViewModel: ${modelClass.name}")
    }
}
