/*
 * Wraps another comparator and uses address to break its ties.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.DeviceTarget

import kotlin.comparisons.compareValues

internal class ThenByAddressComparator(private val thenBy: Comparator<DeviceTarget>) : Comparator<DeviceTarget> {
                override fun compare(a: DeviceTarget, b: DeviceTarget): Int {
                    // Addresses are compared only when the wrapped comparator returns 0. For
                    // example, two targets with equal display names are then ordered by address.
                    val primary = thenBy.compare(a, b)
                    if (primary != 0) return primary
                    return compareValues(a.address, b.address)
                }
            }
