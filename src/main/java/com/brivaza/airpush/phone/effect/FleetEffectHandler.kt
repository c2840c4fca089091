/*
 * Connects fleet commands from the screen and fleet results from FleetViewModel to the map
 * controller, the status line and the share sheet. Each public command except joinFleet first goes
 * through ensureFleetAccess. That method checks map consent, cloud consent, a signed-in session
 * and a selected device, in that order, before it dispatches a FleetUiAction. Results come back as
 * FleetUiEffect values passed to handle, which updates the map, shares invitations or reports
 * failures. Fleet details and map snapshots are converted to JSON for the map controller, and the
 * fleet held in the view model's state is used to mark the user's own car.
 */
package com.brivaza.airpush.phone.effect

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import com.brivaza.airpush.core.model.FleetDetails
import com.brivaza.airpush.core.model.FleetMapMember
import com.brivaza.airpush.core.model.FleetMapSnapshot
import com.brivaza.airpush.feature.mine.AccountViewModel
import com.brivaza.airpush.feature.mine.FleetUiAction
import com.brivaza.airpush.feature.mine.FleetUiEffect
import com.brivaza.airpush.feature.mine.FleetViewModel
import com.brivaza.airpush.phone.R
import com.brivaza.airpush.phone.fleet.FleetMapController
import com.brivaza.airpush.phone.host.StatusSink
import org.json.JSONArray
import org.json.JSONObject

/**
 * 车队效果处理器
 */
class FleetEffectHandler(
    private val activity: Activity,
    private val fleetViewModel: FleetViewModel,
    private val accountViewModel: AccountViewModel,
    private val mapController: FleetMapController,
    private val statusSink: StatusSink,
    private val hasMapConsent: () -> Boolean,
    private val setMapConsent: () -> Unit,
    private val hasCloudConsent: () -> Boolean,
    private val setCloudConsent: () -> Unit,
    private val fleetDeviceId: () -> String,
    private val isBound: () -> Boolean,
    private val startGoogleSignIn: () -> Unit,
    private val onPendingFleetInvite: (String) -> Unit,
    private val onFleetDeviceRequired: (Int) -> Unit,
    private val onRequestJoinConfirm: (String) -> Unit,
    private val showSensitiveDisclosure: (Int, Int, Int, () -> Unit, () -> Unit) -> Unit,
) {
    
    /**
     * 处理效果
     */
    fun handle(effect: FleetUiEffect) {
        // No branch dispatches further actions to the view model; each effect only updates the map
        // controller, the status line or the share sheet.
        when (effect) {
            is FleetUiEffect.ShowEntry -> statusSink.setStatus("")
            is FleetUiEffect.FleetLoaded -> statusSink.setStatus("")
            is FleetUiEffect.MapLoaded -> {
                // Cars are pushed before the status line, and each car's self flag is matched
                // against the fleet held in fleetViewModel's state, not against the snapshot
                // itself.
                mapController.updateCars(
                    cars = fleetMapCarsForUi(effect.snapshot),
                )
                // The two format arguments are the total member count and the online count, e.g. 5
                // members with 3 having isOnline true pass 5 and 3.
                mapController.updateStatus(
                    activity.getString(
                        R.string.fleet_map_status,
                        effect.snapshot.members.size,
                        effect.snapshot.members.count { it.isOnline },
                    ),
                )
            }
            is FleetUiEffect.InvitationCreated -> {
                statusSink.setStatus("")
                // The default name is used when no fleet is loaded or its name is blank, so the
                // share text always carries some fleet name.
                val fleetName = fleetViewModel.uiState.value.fleet?.displayName
                    ?.takeIf { it.isNotBlank() }
                    ?: activity.getString(R.string.fleet_default_name)
                shareFleetInvitation(fleetName, effect.invitation.shareUrl)
            }
            FleetUiEffect.LeftFleet -> {
                mapController.dismiss()
                statusSink.setStatus(activity.getString(R.string.fleet_left))
            }
            is FleetUiEffect.ShowFailure -> {
                // The same message goes to both the map status and the main status line, so it
                // shows whether or not the map is open.
                val message = failureMessage(effect.code)
                mapController.updateStatus(message)
                statusSink.setStatus(message)
                // Only these three codes close the map; any other failure leaves it open with the
                // message in its status.
                if (effect.code == "fleet_auth_required" || effect.code == "fleet_owner_required" || effect.code == "fleet_not_found") {
                    mapController.dismiss()
                }
            }
        }
    }
    
    /**
     * 打开车队
     */
    fun openFleet() {
        ensureFleetAccess {
            statusSink.setStatus(activity.getString(R.string.fleet_loading))
            // The current fleet device id is read at dispatch time, after any consent dialogs or
            // device selection have finished.
            fleetViewModel.onAction(FleetUiAction.Refresh(fleetDeviceId()))
        }
    }
    
    /**
     * 打开车队地图
     */
    fun openFleetMap() {
        ensureFleetAccess {
            // This uses fleet details already in view-model state instead of refreshing, so the
            // map opens only when an earlier result has filled in the fleet.
            val fleet = fleetViewModel.uiState.value.fleet
            if (fleet == null) {
                statusSink.setStatus(activity.getString(R.string.fleet_join_prompt))
                return@ensureFleetAccess
            }
            mapController.showFleetMap(fleetDetailsForUi(fleet))
        }
    }
    
    /**
     * 确保车队访问
     */
    private fun ensureFleetAccess(onReady: () -> Unit) {
        // Checks stop at the first unmet one. Agreeing in a disclosure records consent and calls
        // this method again with the same onReady, so the later checks still run before onReady.
        if (!hasMapConsent()) {
            showSensitiveDisclosure(
                R.string.privacy_map_title,
                R.string.privacy_map_message,
                R.string.privacy_map_agree,
                {
                    setMapConsent()
                    ensureFleetAccess(onReady)
                },
                {
                    // Rejecting only reports the refusal; onReady is never run for this command.
                    statusSink.setStatus(activity.getString(R.string.privacy_map_rejected))
                },
            )
            return
        }
        
        // canonicalFleetEnabled returns false, so this cloud disclosure appears whenever
        // hasCloudConsent is false.
        if (!canonicalFleetEnabled() && !hasCloudConsent()) {
            showSensitiveDisclosure(
                R.string.privacy_cloud_title,
                R.string.privacy_cloud_message,
                R.string.privacy_cloud_agree,
                {
                    setCloudConsent()
                    ensureFleetAccess(onReady)
                },
                {
                    statusSink.setStatus(activity.getString(R.string.privacy_cloud_rejected))
                },
            )
            return
        }
        
        // A missing session starts Google sign-in and drops onReady; onReady is not stored, so the
        // command is not run after sign-in.
        if (accountViewModel.uiState.value.session == null) {
            statusSink.setStatus(activity.getString(R.string.fleet_login_required))
            startGoogleSignIn()
            return
        }
        
        // The callback receives a string resource id, so callers can show a message specific to
        // the flow that needs a device.
        if (!fleetDeviceSelected()) {
            onFleetDeviceRequired(R.string.fleet_binding_required_message)
            return
        }
        
        // onReady runs only when all four checks pass on this call or on a re-entry after consent.
        onReady()
    }
    
    /**
     * 创建车队
     */
    fun createFleet(displayName: String) {
        ensureFleetAccess {
            // Input is trimmed, and blank input becomes the default name; e.g. " Crew " becomes
            // "Crew", and "   " becomes the default.
            val fleetName = displayName.trim().ifBlank {
                activity.getString(R.string.fleet_default_name)
            }
            // Length is counted in code points rather than UTF-16 units, so 64 emoji (128 chars)
            // pass while 65 code points are rejected.
            if (fleetName.codePointCount(0, fleetName.length) > 64) {
                statusSink.setStatus(activity.getString(R.string.fleet_name_too_long))
                return@ensureFleetAccess
            }
            statusSink.setStatus(activity.getString(R.string.fleet_creating))
            fleetViewModel.onAction(
                FleetUiAction.Create(
                    deviceId = fleetDeviceId(),
                    displayName = fleetName,
                    memberName = fleetMemberName(),
                ),
            )
        }
    }
    
    /**
     * 邀请入队
     */
    fun inviteToFleet() {
        ensureFleetAccess {
            // The invitation itself is shared later, when handle receives InvitationCreated.
            statusSink.setStatus(activity.getString(R.string.fleet_invitation_creating))
            fleetViewModel.onAction(FleetUiAction.CreateInvitation(fleetDeviceId()))
        }
    }
    
    /**
     * 离开车队
     */
    fun leaveFleet() {
        ensureFleetAccess {
            statusSink.setStatus(activity.getString(R.string.fleet_leaving))
            fleetViewModel.onAction(FleetUiAction.Leave(fleetDeviceId()))
        }
    }
    
    /**
     * 确认加入车队
     */
    fun confirmJoinFleet(token: String) {
        // Unlike the other commands, this skips the consent disclosures. When signed out, the
        // token goes to onPendingFleetInvite before Google sign-in starts.
        if (accountViewModel.uiState.value.session == null) {
            statusSink.setStatus(activity.getString(R.string.fleet_join_login_required))
            onPendingFleetInvite(token)
            startGoogleSignIn()
            return
        }
        // The same device check as ensureFleetAccess is used, but with the join-specific message
        // resource.
        if (!fleetDeviceSelected()) {
            onFleetDeviceRequired(R.string.fleet_join_binding_required_message)
            return
        }
        // No join is sent here; onRequestJoinConfirm gets the token, and joinFleet is the method
        // that dispatches the Join action.
        onRequestJoinConfirm(token)
    }
    
    /**
     * 加入车队
     */
    fun joinFleet(token: String) {
        // This method runs no consent, session or device checks of its own and dispatches straight
        // away.
        statusSink.setStatus(activity.getString(R.string.fleet_joining))
        fleetViewModel.onAction(
            FleetUiAction.Join(
                deviceId = fleetDeviceId(),
                invitationToken = token,
                memberName = fleetMemberName(),
            ),
        )
    }
    
    /**
     * 分享车队邀请
     */
    private fun shareFleetInvitation(fleetName: String, shareUrl: String) {
        // A blank URL reports a failure instead of opening a share sheet with no link.
        if (shareUrl.isBlank()) {
            statusSink.setStatus(activity.getString(R.string.ui_invite_link_failed))
            return
        }
        val text = activity.getString(R.string.ui_fleet_invitation_text, fleetName, shareUrl)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val chooser = Intent.createChooser(shareIntent, activity.getString(R.string.ui_invite_fleet_chooser))
        // The chooser excludes this activity's own component, so the invitation cannot be sent
        // back into the same activity.
        chooser.putExtra(
            Intent.EXTRA_EXCLUDE_COMPONENTS,
            arrayOf(ComponentName(activity, activity.javaClass)),
        )
        // The chooser comes from createChooser, so the user always picks a target, even when a
        // default app exists for text/plain.
        activity.startActivity(chooser)
    }
    
    /**
     * 获取车队详情
     */
    private fun fleetDetailsForUi(fleetDetails: FleetDetails): JSONObject = JSONObject()
        .put("fleet_id", fleetDetails.fleetId)
        .put("name", fleetDetails.displayName)
        .put("is_owner", fleetDetails.members.any { it.isLeader && it.isSelf })
        .put(
            "members",
            JSONArray().also { members ->
                fleetDetails.members.forEach { member ->
                    members.put(
                        JSONObject()
                            .put("member_id", member.memberId)
                            .put("name", member.displayName)
                            .put("is_owner", member.isLeader)
                            .put("self", member.isSelf),
                    )
                }
            },
        )
    
    /**
     * 获取车队地图车辆数据
     */
    private fun fleetMapCarsForUi(snapshot: FleetMapSnapshot): JSONArray {
        // This is null when no fleet is loaded or no member has isSelf set, and then the self flag
        // depends on how each memberId compares with null.
        val selfMemberId = fleetViewModel.uiState.value.fleet
            ?.members
            ?.firstOrNull { it.isSelf }
            ?.memberId
        return JSONArray().also { cars ->
            snapshot.members.forEach { member ->
                cars.put(
                    JSONObject()
                        .put("name", member.displayName)
                        .put("self", member.memberId == selfMemberId)
                        .put("online", member.isOnline)
                        .apply {
                            // Members without a location still appear with name, self and online,
                            // but without lat, lng or speed_kmh keys.
                            member.location?.let { location ->
                                put("lat", location.latitude)
                                put("lng", location.longitude)
                                // A missing speed is written as 0.0, so every located car has a
                                // numeric speed_kmh.
                                put("speed_kmh", location.speedKmh ?: 0.0)
                            }
                        },
                )
            }
        }
    }
    
    /**
     * 获取车队成员名称
     */
    private fun fleetMemberName(): String = accountViewModel.uiState.value.session
        ?.displayName
        ?.takeIf { it.isNotBlank() }
        ?.take(64)
        ?: Build.MODEL.take(20)
    
    /**
     * 检查是否选择了车队设备
     */
    private fun fleetDeviceSelected(): Boolean = if (canonicalFleetEnabled()) {
        // canonicalFleetEnabled returns false, so this branch is not taken and device selection
        // depends only on isBound.
        fleetDeviceId().isBlank().not()
    } else {
        isBound()
    }
    
    /**
     * 检查是否启用了规范车队
     */
    private fun canonicalFleetEnabled(): Boolean = false
    
    /**
     * 获取失败消息
     */
    private fun failureMessage(code: String): String = when (code) {
        "fleet_owner_required" -> activity.getString(R.string.fleet_failure_owner)
        "fleet_device_not_bound" -> activity.getString(R.string.fleet_failure_device_not_bound)
        "fleet_not_found" -> activity.getString(R.string.fleet_failure_invalid_invitation)
        "fleet_auth_required" -> activity.getString(R.string.fleet_failure_auth)
        "fleet_invalid_invite" -> activity.getString(R.string.fleet_failure_invalid_invitation)
        "fleet_conflict" -> activity.getString(R.string.fleet_failure_conflict)
        "fleet_invalid_invitation" -> activity.getString(R.string.fleet_failure_invalid_invitation)
        "fleet_already_in_fleet" -> activity.getString(R.string.fleet_failure_conflict)
        "fleet_fleet_full" -> activity.getString(R.string.fleet_failure_full)
        "fleet_rate_limited" -> activity.getString(R.string.fleet_failure_rate_limited)
        "fleet_not_routed" -> activity.getString(R.string.fleet_failure_not_available)
        else -> activity.getString(R.string.fleet_failure_generic)
    }
    
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()
}
