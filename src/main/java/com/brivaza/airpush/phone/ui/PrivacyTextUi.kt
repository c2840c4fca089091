/*
 * Bundles a privacy message and its title resource id with a dismiss callback.
 */
package com.brivaza.airpush.phone.ui

data class PrivacyTextUi(
    val titleRes: Int,
    val message: String,
    val onDismiss: () -> Unit,
)
