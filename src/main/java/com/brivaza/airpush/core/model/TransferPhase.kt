/*
 * Lists transfer stages, from IDLE through waiting and TRANSFERRING to COMPLETED or FAILED.
 */
package com.brivaza.airpush.core.model

enum class TransferPhase {
    IDLE,
    PREPARING,
    WAITING_HIGH_SPEED,
    WAITING_FOR_ACCEPTANCE,
    TRANSFERRING,
    CANCELLING,
    COMPLETED,
    FAILED
}
