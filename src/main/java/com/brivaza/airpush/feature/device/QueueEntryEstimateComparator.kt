/*
 * Orders WalkingRoadGraph.QueueEntry values by ascending estimate; any other argument throws
 * ClassCastException.
 */
package com.brivaza.airpush.feature.device

import java.util.Comparator
import kotlin.comparisons.compareValues

class QueueEntryEstimateComparator<T> : Comparator<Any> {
	override fun compare(
		a: Any,
		b: Any
	): Int = compareValues(
				(a as WalkingRoadGraph.QueueEntry).estimate,
				(b as WalkingRoadGraph.QueueEntry).estimate
			)
}
