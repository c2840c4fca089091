/*
 * Supplies ViewModelProvider with a ReceiveRecordsViewModel built from the two injected use cases.
 */
package com.brivaza.airpush.feature.transfer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.DeleteReceivedFilesUseCase
import com.brivaza.airpush.domain.LoadReceivedFilesUseCase

internal class ReceiveRecordsViewModelFactory(
    private val loadReceivedFilesUseCase: LoadReceivedFilesUseCase,
    private val deleteReceivedFilesUseCase: DeleteReceivedFilesUseCase,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless T is ReceiveRecordsViewModel or one of its
        // supertypes, which makes the unchecked cast below hold.
        require(modelClass.isAssignableFrom(ReceiveRecordsViewModel::class.java))
        return ReceiveRecordsViewModel(
            loadReceivedFilesUseCase = loadReceivedFilesUseCase,
            deleteReceivedFilesUseCase = deleteReceivedFilesUseCase,
        ) as T
    }
}
