/*
 * Names the entries a file transfer sheet can lead to.
 */
package com.brivaza.airpush.feature.transfer

enum class FileTransferSheetDestination {
    FILES,
    TEXT,
    HANDWRITING,
    RECEIVE_RECORDS,
}
