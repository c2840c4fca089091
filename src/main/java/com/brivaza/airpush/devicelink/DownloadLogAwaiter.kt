/*
 * Suspends until the download-log deferred is completed or cancelled, then returns its result.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.OperationResult

import kotlinx.coroutines.CompletableDeferred

internal suspend fun CompletableDeferred<OperationResult<String>>.awaitDownloadLog(): OperationResult<String> = await()
