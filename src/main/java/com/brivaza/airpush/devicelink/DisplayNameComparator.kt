/*
 * Orders device targets by displayName using compareValues, which places a null value before any
 * non-null one.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.DeviceTarget

import kotlin.comparisons.compareValues

internal class DisplayNameComparator : Comparator<DeviceTarget> {
                override fun compare(a: DeviceTarget, b: DeviceTarget): Int = compareValues(a.displayName, b.displayName)
            }
