/*
 * Declares storage for received files: an observable list, recording one file, and deleting a
 * batch, optionally together with the local files.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.ReceivedFile
import kotlinx.coroutines.flow.Flow

interface ReceivedFilesRepository {
    fun observe(): Flow<List<ReceivedFile>>
    suspend fun record(file: ReceivedFile): Result<Unit>
    suspend fun delete(files: List<ReceivedFile>, shouldDeleteLocalFiles: Boolean): Result<Int>
}
