/*
 * Supplies a comparator that sorts account deletion records by intentCreatedAtMillis.
 */
package com.brivaza.airpush.phone.account

import kotlin.comparisons.compareValues

// Orders deletion records newest intent first.
internal class IntentCreatedAtDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val left = (a as AccountDeletionRecord).intentCreatedAtMillis
        val right = (b as AccountDeletionRecord).intentCreatedAtMillis
        // Passing right first reverses the natural order, so 200 sorts before 100.
        return compareValues(right, left)
    }
}
