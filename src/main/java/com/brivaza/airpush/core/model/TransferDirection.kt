/*
 * Marks a transfer as either sending or receiving.
 */
package com.brivaza.airpush.core.model

enum class TransferDirection {
    SEND,
    RECEIVE
}
