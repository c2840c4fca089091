/*
 * Builds the rows of a privacy permissions screen and opens the matching system settings page for
 * a row. readItems reads every status immediately through readStatus, which turns a
 * RuntimeException into UNAVAILABLE. item attaches localized title and description strings. Rows
 * that depend on the API level are null on older releases and are dropped. open maps a setting to
 * an intent, launches it through startSettings, and falls back to the app details page.
 */
package com.brivaza.airpush.phone.privacy

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.brivaza.airpush.feature.mine.AppPermissionSetting
import com.brivaza.airpush.feature.mine.AppPermissionStatus
import com.brivaza.airpush.feature.mine.AppPermissionUiItem
import com.brivaza.airpush.feature.mine.R

object AppPermissionSettings {
    fun readItems(context: Context): List<AppPermissionUiItem> {
        return listOf(
            item(context, null, R.string.privacy_perm_storage_title, R.string.privacy_perm_storage_desc, AppPermissionStatus.PER_USE),
            item(
                context,
                AppPermissionSetting.APP_PERMISSIONS,
                R.string.privacy_perm_location_title,
                R.string.privacy_perm_location_desc,
                readStatus("location") {
                    // Fine is checked before coarse, so when both are granted the result is
                    // PRECISE; when only coarse is granted it is APPROXIMATE.
                    when {
                        context.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) -> AppPermissionStatus.PRECISE
                        context.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) -> AppPermissionStatus.APPROXIMATE
                        else -> AppPermissionStatus.DENIED
                    }
                }
            ),
            item(
                context,
                AppPermissionSetting.LOCATION_SERVICES,
                R.string.privacy_perm_location_service_title,
                R.string.privacy_perm_location_service_desc,
                readStatus("location_services") {
                    // If the service is missing, checkNotNull throws IllegalStateException, which
                    // is a RuntimeException, so readStatus reports UNAVAILABLE.
                    if (checkNotNull(context.getSystemService(LocationManager::class.java)).isLocationEnabled) {
                        AppPermissionStatus.ENABLED
                    } else {
                        AppPermissionStatus.DISABLED
                    }
                }
            ),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                item(
                    context,
                    AppPermissionSetting.APP_PERMISSIONS,
                    R.string.privacy_perm_bluetooth_title,
                    R.string.privacy_perm_bluetooth_desc,
                    readStatus("bluetooth") {
                        context.grantedStatus(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        )
                    }
                )
            } else {
                null
            },
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                item(
                    context,
                    AppPermissionSetting.APP_PERMISSIONS,
                    R.string.privacy_perm_wifi_title,
                    R.string.privacy_perm_wifi_desc,
                    readStatus("nearby_wifi") {
                        context.grantedStatus(Manifest.permission.NEARBY_WIFI_DEVICES)
                    }
                )
            } else {
                null
            },
            item(
                context,
                AppPermissionSetting.NOTIFICATIONS,
                R.string.privacy_perm_notifications_title,
                R.string.privacy_perm_notifications_desc,
                readStatus("notifications") {
                    // Before API 33 there is no runtime notification permission, so only the
                    // manager's app-level switch decides the status.
                    val runtimeAllowed =
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            context.isGranted(Manifest.permission.POST_NOTIFICATIONS)
                    val notificationManager =
                        checkNotNull(context.getSystemService(NotificationManager::class.java))
                    if (runtimeAllowed && notificationManager.areNotificationsEnabled()) {
                        AppPermissionStatus.ENABLED
                    } else {
                        AppPermissionStatus.DISABLED
                    }
                }
            )
        ).filterNotNull()
    }

    fun open(context: Context, setting: AppPermissionSetting): Boolean {
        val intent = when (setting) {
            AppPermissionSetting.APP_PERMISSIONS -> appDetailsIntent(context)
            AppPermissionSetting.LOCATION_SERVICES ->
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            AppPermissionSetting.NOTIFICATIONS ->
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
        // The fallback runs only when the first launch fails and that launch was not already the
        // app details page. APP_PERMISSIONS therefore gets one attempt, and false means every
        // attempt failed.
        return startSettings(context, intent, setting) ||
            (setting != AppPermissionSetting.APP_PERMISSIONS &&
                startSettings(context, appDetailsIntent(context), setting))
    }

    private fun startSettings(
        context: Context,
        intent: Intent,
        setting: AppPermissionSetting
    ): Boolean {
        return try {
            // Starting an activity from a non-Activity context needs NEW_TASK. The flag is added
            // to the caller's intent object itself.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (exception: RuntimeException) {
            Log.w(TAG, "event=permission_settings_open_failed setting=$setting error=${exception.javaClass.simpleName}")
            false
        }
    }

    /**
     * For two permissions, 2 granted gives ALLOWED, 1 gives PARTIAL and 0 gives DENIED. With no
     * permissions passed, the size branch matches first and gives ALLOWED.
     */
    private fun Context.grantedStatus(vararg permissions: String): AppPermissionStatus {
        val grantedCount = permissions.count { isGranted(it) }
        return when (grantedCount) {
            permissions.size -> AppPermissionStatus.ALLOWED
            0 -> AppPermissionStatus.DENIED
            else -> AppPermissionStatus.PARTIAL
        }
    }

    private fun Context.isGranted(permission: String): Boolean {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun readStatus(
        permissionGroup: String,
        read: () -> AppPermissionStatus
    ): AppPermissionStatus {
        // read runs right away, so each status is a snapshot taken when readItems is called.
        return try {
            read()
        } catch (exception: RuntimeException) {
            Log.w(
                TAG,
                "event=permission_status_failed group=$permissionGroup error=${exception.javaClass.simpleName}"
            )
            AppPermissionStatus.UNAVAILABLE
        }
    }

    private fun item(
        context: Context,
        setting: AppPermissionSetting?,
        titleRes: Int,
        descriptionRes: Int,
        status: AppPermissionStatus
    ): AppPermissionUiItem {
        return AppPermissionUiItem(
            setting = setting,
            title = context.getString(titleRes),
            description = context.getString(descriptionRes),
            status = status
        )
    }

    private fun appDetailsIntent(context: Context): Intent {
        // The package URI points the settings screen at this app's own details page.
        return Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        )
    }

    private const val TAG = "AirPushPermissionSettings"
}
