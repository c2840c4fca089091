/*
 * Suspending predicate that is true for counts above zero; zero and negatives fail.
 */
package com.brivaza.airpush.feature.home

private class PositiveCountPredicate : suspend (Int) -> Boolean {
    override suspend fun invoke(value: Int): Boolean = value > 0
}
