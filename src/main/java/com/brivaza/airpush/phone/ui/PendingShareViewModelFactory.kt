/*
 * Creates PendingShareViewModel instances for ViewModelProvider and accepts no other ViewModel
 * class.
 */
package com.brivaza.airpush.phone.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PendingShareViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other class throws IllegalArgumentException, which keeps the unchecked cast below
        // correct.
        require(modelClass == PendingShareViewModel::class.java)
        return PendingShareViewModel() as T
    }
}
