/*
 * Media categories under which a received record can be grouped.
 */
package com.brivaza.airpush.feature.transfer

enum class ReceiveRecordKind {
    VIDEO,
    AUDIO,
    IMAGE,
    FILE,
}
