/*
 * An immutable model for a settings redirect dialog, with open-settings and dismiss callbacks.
 */
package com.brivaza.airpush.phone.ui

data class SettingsRedirectUi(
    val titleRes: Int,
    val message: String,
    val confirmRes: Int,
    val onOpenSettings: () -> Unit,
    val onDismiss: () -> Unit,
)
