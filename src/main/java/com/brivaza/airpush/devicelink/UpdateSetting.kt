/*
 * Turns a DeviceSettingCommand into a JSON command and sends it through the repository. FetchLog
 * returns early through repository.requestLog. Every other command becomes an object with v = 1, a
 * type tag t and its own fields, sent by sendCommand under the event name derived from the
 * command.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.DeviceSettingCommand
import com.brivaza.airpush.core.model.OperationResult

import org.json.JSONObject

internal suspend fun updateSetting(
    command: DeviceSettingCommand,
    repository: DeviceLinkDeviceRepository,
    traceId: String,
): OperationResult<Unit> {
        if (command is DeviceSettingCommand.FetchLog) {
            return repository.requestLog(command, traceId)
        }
        // Used as an expression without else, so every command subtype needs a branch here or
        // compilation fails; e.g. SetLocale with tag en-US gives
        // {"v":1,"t":"locale_set","tag":"en-US"}.
        val payload = when (command) {
            is DeviceSettingCommand.SetDeviceName -> JSONObject().put("v", 1).put("t", "dev_name_set").put("name", command.name)
            is DeviceSettingCommand.SetLocale -> JSONObject().put("v", 1).put("t", "locale_set").put("tag", command.localeTag)
            DeviceSettingCommand.ScanWifi -> JSONObject().put("v", 1).put("t", "wifi_scan")
            is DeviceSettingCommand.ConnectWifi -> JSONObject().put("v", 1).put("t", "wifi_connect").put("ssid", command.ssid).put("pass", command.password)
            is DeviceSettingCommand.FetchLog -> JSONObject().put("v", 1).put("t", "log_fetch").put("maxBytes", command.maxBytes)
            DeviceSettingCommand.UploadLog -> JSONObject().put("v", 1).put("t", "log_upload")
            DeviceSettingCommand.CheckSoftwareUpdate -> JSONObject().put("v", 1).put("t", "fota_check")
            DeviceSettingCommand.OpenSystemUpdate -> JSONObject().put("v", 1).put("t", "fota_open")
            is DeviceSettingCommand.SetWallpaper -> JSONObject().put("v", 1).put("t", "wallpaper_set").put("url", command.downloadUrl)
            DeviceSettingCommand.QueryWebCast -> JSONObject().put("v", 1).put("t", "webcast_get")
            is DeviceSettingCommand.SetWebCast -> JSONObject().put("v", 1).put("t", "webcast_set").put("on", command.isEnabled)
        }
        // eventName is an extension declared inside the repository, so with(repository) supplies
        // it as receiver.
        val event = with(repository) { command.eventName() }
        return repository.sendCommand(payload, event, traceId)
    }
