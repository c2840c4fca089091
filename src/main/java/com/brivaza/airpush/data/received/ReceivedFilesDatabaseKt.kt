@file:JvmName("ReceivedFilesDatabaseKt")

package com.brivaza.airpush.data.received

import com.brivaza.airpush.core.model.ReceivedFile

/**
 * Column names differ from model names (fileName/displayName, receivedAt/receivedAtMillis); keep
 * both mappers in step so a round trip preserves every field.
 */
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
