/*
 * Immutable key-value pair with a display name and an editability flag.
 */
package com.brivaza.airpush.core.model

data class DeviceSetting(
    val key: String,
    val displayName: String,
    val value: String,
    val isEditable: Boolean,
)
