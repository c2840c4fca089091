/*
 * Immutable snapshot of the share list, optional cloud binding and loading flag. pendingInvitation
 * defaults to null, so callers may omit it.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.CloudBinding
import com.brivaza.airpush.core.model.DeviceShare
import com.brivaza.airpush.core.model.ShareInvitation

data class ShareUiState(
    val shares: List<DeviceShare>,
    val cloudBinding: CloudBinding?,
    val isLoading: Boolean,
    val pendingInvitation: ShareInvitation? = null,
)
