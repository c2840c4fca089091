/*
 * Bundles a permission message with callbacks for opening settings and for dismissing it.
 */
package com.brivaza.airpush.phone.ui

data class PermissionStatusUi(
    val message: String,
    val onOpenSettings: () -> Unit,
    val onDismiss: () -> Unit,
)
