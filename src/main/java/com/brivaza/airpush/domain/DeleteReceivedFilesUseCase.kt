/*
 * Passes a list of received files and the local-deletion flag to the repository, returning its Int
 * result unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.ReceivedFile

class DeleteReceivedFilesUseCase(private val repository: ReceivedFilesRepository) {
    suspend operator fun invoke(files: List<ReceivedFile>, shouldDeleteLocalFiles: Boolean): Result<Int> =
        repository.delete(files, shouldDeleteLocalFiles)
}
