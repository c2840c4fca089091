/*
 * Keeps the list of received files in a database DAO and exposes it as a flow of models. Records
 * and removes entries on the injected dispatcher, and can first delete each file's content URI.
 */
package com.brivaza.airpush.data.received

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.domain.ReceivedFilesRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class RoomReceivedFilesRepository(
  context: Context,
  private val ioDispatcher: CoroutineDispatcher,
) : ReceivedFilesRepository {

  private val contentResolver: ContentResolver = context.applicationContext.contentResolver
  private val dao: ReceivedFileDao = ReceivedFilesDatabase.create(context).receivedFileDao()

  /**
   * Each emitted list of rows is mapped to models, and the query and the mapping both run on
   * ioDispatcher.
   */
  override fun observe(): Flow<List<ReceivedFile>> = dao.observeAll()
    .map { rows -> rows.map { it.toModel() } }
    .flowOn(ioDispatcher)

  override suspend fun record(file: ReceivedFile): Result<Unit> = withContext(ioDispatcher) {
    // An insert failure comes back as a failed Result instead of being thrown.
    runCatching<Unit> {
      dao.insert(file.toEntity())
    }
  }

  override suspend fun delete(
    files: List<ReceivedFile>,
    shouldDeleteLocalFiles: Boolean,
  ): Result<Int> = withContext(ioDispatcher) {
    runCatching {
      // An empty list returns 0 without touching the DAO or the content resolver.
      if (files.isEmpty()) return@runCatching 0

      // Local deletes swallow their own errors, so one file that cannot be deleted does not stop
      // the rows from being removed.
      if (shouldDeleteLocalFiles) {
        files.forEach { file ->
          deleteLocalFileBestEffort(file.contentUri)
        }
      }

      val ids = files.map { it.id }
      dao.deleteByIds(ids)
    }
  }

  private fun deleteLocalFileBestEffort(contentUri: String) {
    // An unparsable URI skips the delete, and any error from the resolver is ignored.
    val uri = runCatching { Uri.parse(contentUri) }.getOrNull() ?: return
    runCatching {
      contentResolver.delete(uri, null, null)
    }
  }
}
