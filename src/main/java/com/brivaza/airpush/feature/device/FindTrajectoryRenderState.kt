/*
 * Mutable trajectory render bookkeeping: request generation counter, days value (starting at -1),
 * pending flag and the loaded points.
 */
package com.brivaza.airpush.feature.device

import com.brivaza.airpush.core.model.LocationPoint

internal class FindTrajectoryRenderState {
    var requestGeneration = 0L
    var days = -1
    var isPending = false
    var points: List<LocationPoint> = emptyList()
}
