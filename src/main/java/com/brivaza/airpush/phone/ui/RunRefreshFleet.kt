/*
 * Runs the given fleet refresh callback once from a suspending context.
 */
package com.brivaza.airpush.phone.ui

internal suspend fun runRefreshFleet(onRefreshFleet: () -> Unit) {
    onRefreshFleet()
}
