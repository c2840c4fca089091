/*
 * Gateway whose calls do not suspend and return OperationResult directly. downloadLog hands a
 * cancel action to registerCancellation and gets back a Boolean from it.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

interface DeviceSupportGateway {
    fun submitFeedback(
        deviceId: String,
        feedbackText: String,
        contact: String,
    ): OperationResult<Unit>

    fun uploadWallpaper(
        contentUri: String,
        deviceId: String,
    ): OperationResult<String>

    fun downloadLog(
        downloadUrl: String,
        registerCancellation: (() -> Unit) -> Boolean,
    ): OperationResult<String>
}
