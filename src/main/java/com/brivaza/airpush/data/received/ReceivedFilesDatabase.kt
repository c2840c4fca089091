/*
 * Builds the Room database that stores received files and converts its rows to and from the core
 * ReceivedFile model. create opens a database file named airpush_received_files.db, and each call
 * builds a new instance. The two mapping functions copy the fields one to one, renaming fileName
 * to displayName and receivedAt to receivedAtMillis.
 */
package com.brivaza.airpush.data.received

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.brivaza.airpush.core.model.ReceivedFile

@Database(
    entities = [ReceivedFileEntity::class],
    version = 1,
    exportSchema = true
)
abstract class ReceivedFilesDatabase : RoomDatabase() {
    abstract fun receivedFileDao(): ReceivedFileDao

    companion object {
        fun create(context: Context): ReceivedFilesDatabase {
            // The application context is used so that the database does not keep an Activity or
            // Service alive for its lifetime.
            return Room.databaseBuilder(
                context.applicationContext,
                ReceivedFilesDatabase::class.java,
                "airpush_received_files.db"
            ).build()
        }
    }
}

internal fun ReceivedFileEntity.toModel(): ReceivedFile {
    return ReceivedFile(
        id = id,
        transferId = transferId,
        displayName = fileName,
        contentUri = contentUri,
        mimeType = mimeType,
        sizeBytes = sizeBytes,
        receivedAtMillis = receivedAt
    )
}

internal fun ReceivedFile.toEntity(): ReceivedFileEntity {
    return ReceivedFileEntity(
        id = id,
        transferId = transferId,
        fileName = displayName,
        mimeType = mimeType,
        contentUri = contentUri,
        sizeBytes = sizeBytes,
        receivedAt = receivedAtMillis
    )
}
