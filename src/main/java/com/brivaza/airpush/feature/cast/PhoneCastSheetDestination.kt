/*
 * Lists the four destinations a phone cast sheet entry can open.
 */
package com.brivaza.airpush.feature.cast

enum class PhoneCastSheetDestination { VIDEO, MUSIC, IMAGE, ONLINE_LINK }
