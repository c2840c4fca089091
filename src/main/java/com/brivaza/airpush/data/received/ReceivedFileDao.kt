/*
 * Reads, inserts and deletes rows of the received_files table through Room.
 */
package com.brivaza.airpush.data.received

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReceivedFileDao {
    /**
     * Newest first, and rows with equal receivedAt values are ordered by file name.
     */
    @Query("SELECT * FROM received_files ORDER BY receivedAt DESC, fileName ASC")
    fun observeAll(): Flow<List<ReceivedFileEntity>>

    /**
     * REPLACE overwrites any row with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: ReceivedFileEntity): Long

    @Query("DELETE FROM received_files WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>): Int
}
