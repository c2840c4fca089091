/*
 * Orders Pair arguments by their first component, which must be a Double, smallest first.
 */
package com.brivaza.airpush.feature.device

import java.util.Comparator
import kotlin.comparisons.compareValues

class SnapDistanceComparator<T> : Comparator<Any> {
	override fun compare(
		a: Any,
		b: Any
	): Int = compareValues((a as Pair<*, *>).first as Double, (b as Pair<*, *>).first as Double)
}
