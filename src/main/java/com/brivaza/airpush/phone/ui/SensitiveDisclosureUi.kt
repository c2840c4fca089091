/*
 * An immutable model for a sensitive disclosure dialog, with its agree and reject callbacks.
 */
package com.brivaza.airpush.phone.ui

data class SensitiveDisclosureUi(
    val titleRes: Int,
    val message: String,
    val positiveRes: Int,
    val onAgree: () -> Unit,
    val onReject: () -> Unit,
)
