/*
 * Suspends until the Boolean deferred completes, then returns its value.
 */
package com.brivaza.airpush.devicelink

import kotlinx.coroutines.CompletableDeferred

private suspend fun CompletableDeferred<Boolean>.hasReusedRoute(): Boolean =
    await()
