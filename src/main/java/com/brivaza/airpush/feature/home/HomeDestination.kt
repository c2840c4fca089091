/*
 * Enumerates the four feature targets carried by OpenFeature actions and Navigate effects.
 */
package com.brivaza.airpush.feature.home

enum class HomeDestination {
    FILE_TRANSFER,
    PHONE_CAST,
    TOUCH_PAD,
    NETWORK_SHARE
}
