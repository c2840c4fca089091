/*
 * Runs fleet operations by posting a JSON body to fixed fleet paths through the share gateway's
 * legacy fleet request, then turns each JSON reply into fleet models or coded failures. Refresh,
 * create and join cache the parsed fleet details and the reply's invite URL; leave, and a refresh
 * that finds no fleet, clear both. createInvitation only reads the cached URL, so it succeeds only
 * after one of those calls stored a non-blank one. The map call reads the cached details to fill a
 * blank fleet id or name. Parsing accepts two JSON shapes, chosen by a canonical flag.
 */
package com.brivaza.airpush.phone.fleet

import android.content.Context
import com.brivaza.airpush.core.model.FleetDetails
import com.brivaza.airpush.core.model.FleetInvitation
import com.brivaza.airpush.core.model.FleetMapMember
import com.brivaza.airpush.core.model.FleetMapSnapshot
import com.brivaza.airpush.core.model.FleetMember
import com.brivaza.airpush.core.model.LocationPoint
import com.brivaza.airpush.domain.FleetGateway
import com.brivaza.airpush.domain.FleetGatewayResult
import com.brivaza.airpush.phone.share.AppShareGateway
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class AppFleetGateway(
    context: Context,
    private val shareGateway: AppShareGateway
) : FleetGateway {
    private val applicationContext = context.applicationContext
    /**
     * Invite URL from the latest fleet reply; empty means none is known, and createInvitation
     * fails while it stays empty.
     */
    private var lastLegacyInvitationUrl: String = ""
    /**
     * Last successfully parsed fleet; fleetMap falls back to its id and name when a map reply
     * omits them.
     */
    private var lastFleetDetails: FleetDetails? = null

    override fun refresh(deviceId: String): FleetGatewayResult<FleetDetails?> {
        // deviceId is only checked for blankness here and is not put into the request body.
        if (deviceId.isBlank()) return failure("fleet_device_not_bound", false)
        // A null reply counts as a network failure and is reported as retryable.
        val response = shareGateway.legacyFleetRequest(PATH_FLEET_CURRENT, JSONObject())
            ?: return failure("fleet_network", true)
        // A reply without ok true is mapped by legacyFailure from its error field.
        if (!response.optBoolean("ok")) return legacyFailure(response)
        // A successful reply with no fleet object means no current fleet: both caches are cleared
        // and success carries null.
        val fleet = response.optJSONObject("fleet") ?: run {
            lastFleetDetails = null
            lastLegacyInvitationUrl = ""
            return FleetGatewayResult.Success(null)
        }
        // Stored before parsing, so the URL is kept even when the details below turn out invalid.
        lastLegacyInvitationUrl = fleet.optString("invite_url")
        val details = fleetDetails(fleet, canonical = false) ?: return failure("fleet_invalid_response", false)
        lastFleetDetails = details
        return FleetGatewayResult.Success(details)
    }

    /**
     * Unlike refresh, a blank deviceId is not rejected, and a reply without a fleet object is a
     * failure rather than a null success.
     */
    override fun create(
        deviceId: String,
        displayName: String,
        memberName: String
    ): FleetGatewayResult<FleetDetails> {
        val response = shareGateway.legacyFleetRequest(
            PATH_FLEET_CREATE,
            JSONObject()
                .put("name", displayName)
                .put("member_name", memberName)
        ) ?: return failure("fleet_network", true)
        if (!response.optBoolean("ok")) return legacyFailure(response)
        val fleet = response.optJSONObject("fleet") ?: return failure("fleet_invalid_response", false)
        lastLegacyInvitationUrl = fleet.optString("invite_url")
        val details = fleetDetails(fleet, canonical = false) ?: return failure("fleet_invalid_response", false)
        lastFleetDetails = details
        return FleetGatewayResult.Success(details)
    }

    override fun join(
        deviceId: String,
        invitationToken: String,
        memberName: String
    ): FleetGatewayResult<FleetDetails> {
        val response = shareGateway.legacyFleetRequest(
            PATH_FLEET_JOIN,
            JSONObject()
                .put("invite_token", invitationToken)
                .put("member_name", memberName)
        ) ?: return failure("fleet_network", true)
        if (!response.optBoolean("ok")) return legacyFailure(response)
        val fleet = response.optJSONObject("fleet") ?: return failure("fleet_invalid_response", false)
        lastLegacyInvitationUrl = fleet.optString("invite_url")
        val details = fleetDetails(fleet, canonical = false) ?: return failure("fleet_invalid_response", false)
        lastFleetDetails = details
        return FleetGatewayResult.Success(details)
    }

    /**
     * Does not update either cache.
     */
    override fun map(deviceId: String): FleetGatewayResult<FleetMapSnapshot> {
        val response = shareGateway.legacyFleetRequest(PATH_FLEET_MAP, JSONObject())
            ?: return failure("fleet_network", true)
        if (!response.optBoolean("ok")) return legacyFailure(response)
        val snapshot = fleetMap(response, canonical = false) ?: return failure("fleet_invalid_response", false)
        return FleetGatewayResult.Success(snapshot)
    }

    /**
     * Builds the invitation from cache only, with no request; e.g. "x/y/abc?s=1" gives token
     * "abc", and a URL with no '/' keeps its whole text before '?'.
     */
    override fun createInvitation(deviceId: String): FleetGatewayResult<FleetInvitation> {
        val url = lastLegacyInvitationUrl
        if (url.isBlank()) return failure("fleet_invitation_unavailable", true)
        return FleetGatewayResult.Success(
            FleetInvitation(
                token = url.substringAfterLast('/').substringBefore('?'),
                shareUrl = url,
                expiresAtMillis = null
            )
        )
    }

    /**
     * The caches are cleared only when the server confirms with ok true; a failed leave keeps
     * them.
     */
    override fun leave(deviceId: String): FleetGatewayResult<Unit> {
        val response = shareGateway.legacyFleetRequest(PATH_FLEET_LEAVE, JSONObject())
            ?: return failure("fleet_network", true)
        return if (response.optBoolean("ok")) {
            lastFleetDetails = null
            lastLegacyInvitationUrl = ""
            FleetGatewayResult.Success(Unit)
        } else {
            legacyFailure(response)
        }
    }

    /**
     * Non-SUCCESS outcomes go to canonicalFailure; SUCCESS with null data or data that
     * fleetDetails rejects becomes a non-retryable invalid response.
     */
    private fun canonicalFleetResult(result: CanonicalFleetClient.Result): FleetGatewayResult<FleetDetails> =
        if (result.outcome != CanonicalFleetClient.Outcome.SUCCESS) {
            canonicalFailure(result)
        } else {
            result.data?.let { fleetDetails(it, canonical = true) }
                ?.let { FleetGatewayResult.Success(it) }
                ?: failure("fleet_invalid_response", false)
        }

    /**
     * Returns null when the members array is missing, the name is blank, or no member entry is
     * usable; a blank fleet id is still accepted.
     */
    private fun fleetDetails(source: JSONObject, canonical: Boolean): FleetDetails? {
        val fleetId = source.optString("fleet_id").ifBlank { source.optString("id") }
        val displayName = source.optString("name")
        val sourceMembers = source.optJSONArray("members") ?: return null
        if (displayName.isBlank()) return null
        val members = mutableListOf<FleetMember>()
        for (index in 0 until sourceMembers.length()) {
            val item = sourceMembers.optJSONObject(index) ?: continue
            // Member id falls back from member_id to phone_id.
            val memberId = item.optString("member_id").ifBlank { item.optString("phone_id") }
            val name = if (canonical) item.optString("display_name") else item.optString("name")
            // Entries lacking an id or name are skipped instead of failing the whole fleet.
            if (memberId.isBlank() || name.isBlank()) continue
            // The leader flag is read from is_leader in the canonical shape and from is_owner in
            // the legacy shape.
            members += FleetMember(
                memberId = memberId,
                displayName = name,
                isLeader = item.optBoolean(if (canonical) "is_leader" else "is_owner"),
                isSelf = item.optBoolean("self")
            )
        }
        // An empty member list yields null, so a fleet with no usable members counts as an invalid
        // response.
        return members.takeIf { it.isNotEmpty() }?.let { FleetDetails(fleetId, displayName, it) }
    }

    /**
     * A missing member array is treated as empty, giving a snapshot with no members rather than
     * null.
     */
    private fun fleetMap(source: JSONObject, canonical: Boolean): FleetMapSnapshot? {
        val members = source.optJSONArray(if (canonical) "members" else "cars") ?: JSONArray()
        val snapshots = mutableListOf<FleetMapMember>()
        for (index in 0 until members.length()) {
            val item = members.optJSONObject(index) ?: continue
            // Without member_id, an entry gets a position-based id, e.g. index 3 becomes
            // "legacy-3", which is stable only while the server keeps the same order.
            val memberId = item.optString("member_id").ifBlank { "legacy-$index" }
            val displayName = if (canonical) item.optString("display_name") else item.optString("name")
            // Entries without a name are dropped, while entries without coordinates are kept.
            if (displayName.isBlank()) continue
            // Legacy replies put lat and lng on the member object itself; canonical replies nest
            // them in a location object.
            val location = if (canonical) item.optJSONObject("location") else item
            val locationPoint = location?.let {
                // Canonical coordinates are integers scaled by 1e7.
                val latitude = if (canonical) {
                    // Long.MAX_VALUE marks a missing value; e.g. 525000000 becomes 52.5 degrees.
                    it.optLong("latitude_e7", Long.MAX_VALUE)
                        .takeIf { value -> value != Long.MAX_VALUE }?.toDouble()?.div(10_000_000.0)
                } else it.optDouble("lat", Double.NaN).takeIf { value -> !value.isNaN() }
                val longitude = if (canonical) {
                    it.optLong("longitude_e7", Long.MAX_VALUE)
                        .takeIf { value -> value != Long.MAX_VALUE }?.toDouble()?.div(10_000_000.0)
                } else it.optDouble("lng", Double.NaN).takeIf { value -> !value.isNaN() }
                // Both coordinates are required; otherwise the member is kept with a null
                // location.
                if (latitude == null || longitude == null) {
                    null
                } else {
                    // A missing or unparsable captured_at falls back to the current time, so the
                    // point looks fresh.
                    LocationPoint(
                        timestampMillis = parseTimestamp(it.optString("captured_at")) ?: System.currentTimeMillis(),
                        latitude = latitude,
                        longitude = longitude,
                        speedKmh = it.optDouble("speed_kmh", Double.NaN).takeIf { value -> !value.isNaN() },
                        accuracyMeters = null
                    )
                }
            }
            // online defaults to false when absent.
            snapshots += FleetMapMember(memberId, displayName, item.optBoolean("online"), locationPoint)
        }
        return FleetMapSnapshot(
            fleetId = source.optString("fleet_id").ifBlank { lastFleetDetails?.fleetId.orEmpty() },
            displayName = source.optString("name").ifBlank { lastFleetDetails?.displayName.orEmpty() },
            members = snapshots
        )
    }

    /**
     * Only RETRYABLE is marked retryable; any outcome not listed falls through to the
     * invalid-response code.
     */
    private fun canonicalFailure(result: CanonicalFleetClient.Result): FleetGatewayResult.Failure {
        val code = when (result.outcome) {
            CanonicalFleetClient.Outcome.NOT_FOUND -> "fleet_not_found"
            CanonicalFleetClient.Outcome.AUTH_REQUIRED -> "fleet_auth_required"
            CanonicalFleetClient.Outcome.OWNER_REQUIRED -> "fleet_owner_required"
            CanonicalFleetClient.Outcome.CONFLICT -> "fleet_conflict"
            CanonicalFleetClient.Outcome.RATE_LIMITED -> "fleet_rate_limited"
            CanonicalFleetClient.Outcome.NOT_ROUTED -> "fleet_not_routed"
            CanonicalFleetClient.Outcome.RETRYABLE -> "fleet_retryable"
            else -> "fleet_invalid_response"
        }
        return failure(code, result.outcome == CanonicalFleetClient.Outcome.RETRYABLE)
    }

    private fun legacyFailure(response: JSONObject): FleetGatewayResult.Failure {
        // The server's error code is prefixed, e.g. "not_found" becomes "fleet_not_found"; a blank
        // error becomes "fleet_operation_failed".
        val error = response.optString("error").ifBlank { "operation_failed" }
        // Only rate_limited is treated as retryable.
        return failure("fleet_$error", error == "rate_limited")
    }

    /**
     * Expects an ISO-8601 instant such as "2000-01-01T00:00:00Z"; blank or malformed text yields
     * null instead of throwing.
     */
    private fun parseTimestamp(value: String): Long? =
        runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()

    private fun failure(code: String, canRetry: Boolean) =
        FleetGatewayResult.Failure(code, canRetry)

    private companion object {
        // Paths are passed unchanged to legacyFleetRequest, which owns the host and transport.
        const val PATH_FLEET_CURRENT = "/api/v1/fleet/my"
        const val PATH_FLEET_CREATE = "/api/v1/fleet/create"
        const val PATH_FLEET_JOIN = "/api/v1/fleet/join"
        const val PATH_FLEET_MAP = "/api/v1/fleet/map"
        const val PATH_FLEET_LEAVE = "/api/v1/fleet/leave"
    }
}
