/*
 * Holds the data for one confirmation prompt.
 */
package com.brivaza.airpush.phone.ui

/**
 * Three string resource ids, two display flags, and confirm and dismiss callbacks.
 */
data class ConfirmActionUi(
    val titleRes: Int,
    val messageRes: Int,
    val confirmRes: Int,
    val isMoreFeaturesStyle: Boolean,
    val shouldKeepActionsVisible: Boolean,
    val onConfirm: () -> Unit,
    val onDismiss: () -> Unit,
)
