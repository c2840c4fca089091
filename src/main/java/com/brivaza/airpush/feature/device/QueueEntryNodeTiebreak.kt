/*
 * Keeps the base comparator's result unless it is zero, then orders QueueEntry values by ascending
 * node.
 */
package com.brivaza.airpush.feature.device

import java.util.Comparator
import kotlin.comparisons.compareValues

class QueueEntryNodeTiebreak<T>(
	private val baseComparator: Comparator<Any>
) : Comparator<Any> {
	override fun compare(
		a: Any,
		b: Any
	): Int {
		val previousCompare = baseComparator.compare(a, b)
		if (previousCompare != 0) return previousCompare
		return compareValues(
			(a as WalkingRoadGraph.QueueEntry).node,
			(b as WalkingRoadGraph.QueueEntry).node
		)
	}
}
