/*
 * Declares blocking cloud relay calls, each returning a ShareGatewayResult: read the nullable
 * current binding, request a binding for a phone name, and relay content.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.CloudBinding

interface CloudRelayGateway {
    fun currentBinding(): ShareGatewayResult<CloudBinding?>

    fun requestBinding(phoneName: String): ShareGatewayResult<CloudBinding>

    fun relay(content: String): ShareGatewayResult<Unit>
}
