/*
 * Immutable snapshot where source and failureCode may be null, plus two revisions.
 */
package com.brivaza.airpush.core.model

data class FindSyncState(
    val source: FindLocationSource?,
    val failureCode: String?,
    val targetRevision: Long,
    val historyRevision: Long,
)
