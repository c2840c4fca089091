/*
 * Publishes the cloud binding as a non-null StateFlow, unlike the gateway's nullable
 * currentBinding. Devices are bound or unbound by id through suspending, traced calls.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.CloudBinding
import com.brivaza.airpush.core.model.OperationResult
import kotlinx.coroutines.flow.StateFlow

interface CloudRepository {
    val binding: StateFlow<CloudBinding>

    /**
     * Binding needs a code as well as the device id, and returns the new binding.
     */
    suspend fun bind(deviceId: String, code: String, traceId: String): OperationResult<CloudBinding>

    suspend fun unbind(deviceId: String, traceId: String): OperationResult<Unit>
}
