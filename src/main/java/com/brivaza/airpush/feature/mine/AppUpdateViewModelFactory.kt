/*
 * Supplies AppUpdateViewModel with the repository and the running app's version name and code,
 * which a no-argument constructor cannot provide.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AppUpdateViewModelFactory(
    private val appUpdateRepository: AppUpdateRepository,
    private val currentVersionName: String,
    private val currentVersionCode: Long,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class fails with IllegalArgumentException before the unchecked cast.
        require(modelClass.isAssignableFrom(AppUpdateViewModel::class.java))
        return AppUpdateViewModel(
            appUpdateRepository = appUpdateRepository,
            currentVersionName = currentVersionName,
            currentVersionCode = currentVersionCode,
        ) as T
    }
}
