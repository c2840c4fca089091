/*
 * Orders WalkingRoadGraph.QueueEntry values with a base comparator and compares by ascending
 * distance only when the base returns zero.
 */
package com.brivaza.airpush.feature.device

import java.util.Comparator
import kotlin.comparisons.compareValues

class QueueEntryDistanceTiebreak<T>(
	private val baseComparator: Comparator<Any>
) : Comparator<Any> {
	override fun compare(
		a: Any,
		b: Any
	): Int {
		val previousCompare = baseComparator.compare(a, b)
		if (previousCompare != 0) return previousCompare
		return compareValues(
			(a as WalkingRoadGraph.QueueEntry).distance,
			(b as WalkingRoadGraph.QueueEntry).distance
		)
	}
}
