/*
 * Room table row for one received file, with id as its primary key, so inserting an existing id
 * replaces the row.
 */
package com.brivaza.airpush.data.received

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "received_files")
data class ReceivedFileEntity(
    @PrimaryKey val id: String,
    val transferId: String,
    val fileName: String,
    val mimeType: String,
    val contentUri: String,
    val sizeBytes: Long,
    val receivedAt: Long
)
