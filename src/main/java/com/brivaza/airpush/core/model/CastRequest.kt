/*
 * Describes content to cast by URI, kind and title; the share target may be null.
 */
package com.brivaza.airpush.core.model

data class CastRequest(
    val contentUri: String,
    val mediaKind: String,
    val title: String,
    val shareTarget: ShareTarget?,
)
