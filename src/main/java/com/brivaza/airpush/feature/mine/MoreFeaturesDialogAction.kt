/*
 * Pairs a button label with the callback run when it is clicked.
 */
package com.brivaza.airpush.feature.mine

data class MoreFeaturesDialogAction(
    val label: String,
    val onClick: () -> Unit,
)
