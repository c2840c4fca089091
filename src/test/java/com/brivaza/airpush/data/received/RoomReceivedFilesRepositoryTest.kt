package com.brivaza.airpush.data.received

import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.core.model.ReceivedFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Received-file records through Room: listing order, replacement by id and deletion.
 */
@RunWith(RobolectricTestRunner::class)
class RoomReceivedFilesRepositoryTest {
    private fun file(id: String, receivedAtMillis: Long) = ReceivedFile(
        id, "tid-$id", "$id.jpg", "content://media/external/images/media/$id", "image/jpeg", 10L, receivedAtMillis
    )

    @Test
    fun recordsAreListedNewestFirstReplacedByIdAndDeleted() = runBlocking {
        val repository = RoomReceivedFilesRepository(ApplicationProvider.getApplicationContext(), Dispatchers.IO)
        val older = file("a", 1_000L)
        val newer = file("b", 2_000L)
        repository.record(older).getOrThrow()
        repository.record(newer).getOrThrow()
        val renamed = older.copy(displayName = "renamed.jpg")
        repository.record(renamed).getOrThrow()
        assertEquals(listOf(newer, renamed), repository.observe().first())

        // Ids with no row are ignored; an empty list deletes nothing.
        assertEquals(1, repository.delete(listOf(newer, file("missing", 0L)), false).getOrThrow())
        assertEquals(0, repository.delete(emptyList(), true).getOrThrow())
        // The row goes even when its local file cannot be removed.
        assertEquals(1, repository.delete(listOf(renamed), true).getOrThrow())
        assertEquals(emptyList<ReceivedFile>(), repository.observe().first())
    }
}
