/*
 * Pairs a sheet destination with its icon and label resource IDs.
 */
package com.brivaza.airpush.feature.transfer

data class FileTransferSheetItem(
    val destination: FileTransferSheetDestination,
    val iconRes: Int,
    val labelRes: Int,
)
