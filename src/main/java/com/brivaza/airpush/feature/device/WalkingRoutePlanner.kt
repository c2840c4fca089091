/*
 * Plans a walking route between two coordinates by loading road data for a box around them and
 * passing it to WalkingRoadGraph for the search. Road data is fetched from an Overpass endpoint
 * and cached on disk as JSON files whose names record the format prefix, the box and the creation
 * time. plan runs under one mutex shared by every instance; it tries a box with a 500 m margin,
 * then a 1,500 m one. loadGraph reuses the smallest unexpired cached box that covers the request;
 * otherwise it downloads into a temporary file, parses it and atomically renames it into the
 * cache. Entries expire after seven days, and the least recently modified are evicted once the
 * cache exceeds 128 MiB.
 */
package com.brivaza.airpush.feature.device

import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The planner deletes and rewrites files in cacheDirectory that carry its prefixes, so the
 * directory must not be shared with other files of those names.
 */
class WalkingRoutePlanner(private val cacheDirectory: File) {
    suspend fun plan(start: WalkingCoordinate, destination: WalkingCoordinate): WalkingRoute {
        validateCoordinate(start)
        validateCoordinate(destination)
        // The lock is held across both downloads and both searches, so a second caller waits for
        // the whole sequence, including network timeouts.
        return PLAN_MUTEX.withLock {
        val initialBounds = createBounds(start, destination, 500.0)
        val initialGraph = loadGraph(initialBounds)
        try {
            withContext(Dispatchers.Default) {
                initialGraph.findRoute(start, destination)
            }
        } catch (error: WalkingRouteException) {
            // Only these two codes trigger the wider retry; network, cache, size and coordinate
            // errors propagate at once, as does any error from the retry itself.
            if (error.code != "route_no_path" && error.code != "route_snap_too_far") {
                throw error
            }
            // The wider box is not covered by a cache entry made for the 500 m box, so this
            // usually means a second download unless a larger entry already exists.
            val expandedBounds = createBounds(start, destination, 1_500.0)
            val expandedGraph = loadGraph(expandedBounds)
            withContext(Dispatchers.Default) {
                expandedGraph.findRoute(start, destination)
            }
        }
        }
    }

    private fun validateCoordinate(coordinate: WalkingCoordinate) {
        val latitudeFinite = coordinate.latitude.isFinite()
        val longitudeFinite = coordinate.longitude.isFinite()
        // Limiting latitude to ±85° keeps cos() in createBounds well away from zero, so the
        // longitude margin stays bounded.
        val latitudeInRange = coordinate.latitude in -85.0..85.0
        val longitudeInRange = coordinate.longitude in -180.0..180.0
        if (!latitudeFinite || !longitudeFinite || !latitudeInRange || !longitudeInRange) {
            throw WalkingRouteException("route_invalid_coordinate")
        }
    }

    private fun createBounds(
        start: WalkingCoordinate,
        destination: WalkingCoordinate,
        marginMeters: Double,
    ): RoadBounds {
        // The box is built without wrapping across the antimeridian, so points more than 180°
        // apart in longitude would need a box spanning over half the globe.
        if (abs(start.longitude - destination.longitude) > 180.0) {
            throw WalkingRouteException("route_area_too_large")
        }
        // Converts the margin to degrees of latitude: 500 m / 6,371,008.8 m ≈ 7.848e-5 rad ≈
        // 0.004497°.
        val latitudeMargin = Math.toDegrees(marginMeters / EARTH_RADIUS_METERS)
        val extremeLatitude = maxOf(abs(start.latitude), abs(destination.latitude)) + latitudeMargin
        // A degree of longitude shrinks by cos(latitude), so the margin is widened at the most
        // poleward edge of the box; at 60° it doubles to about 0.008993° for 500 m.
        val longitudeMargin = latitudeMargin / cos(Math.toRadians(extremeLatitude))
        // Round outward to whole micro-degrees so the bounds match their six-decimal encoding.
        val bounds =
            RoadBounds(
                south = floor((minOf(start.latitude, destination.latitude) - latitudeMargin) * 1_000_000.0) / 1_000_000.0,
                west = floor((minOf(start.longitude, destination.longitude) - longitudeMargin) * 1_000_000.0) / 1_000_000.0,
                north = ceil((maxOf(start.latitude, destination.latitude) + latitudeMargin) * 1_000_000.0) / 1_000_000.0,
                east = ceil((maxOf(start.longitude, destination.longitude) + longitudeMargin) * 1_000_000.0) / 1_000_000.0,
            )
        // Checked after outward rounding, so rounding alone can push an edge past a limit; the
        // area cap is 100 km².
        if (
            bounds.south < -85.0 ||
            bounds.north > 85.0 ||
            bounds.west < -180.0 ||
            bounds.east > 180.0 ||
            bounds.areaSquareMeters() > MAX_AREA_SQUARE_METERS
        ) {
            throw WalkingRouteException("route_area_too_large")
        }
        return bounds
    }

    private suspend fun loadGraph(bounds: RoadBounds): WalkingRoadGraph =
        withContext(Dispatchers.IO) {
            coroutineContext.ensureActive()
            prepareCache()
            val now = System.currentTimeMillis()
            val cached = listCachedRoads()
            // Expired entries and entries dated in the future (clock moved back) are deleted; they
            // remain in cached but the first filter below excludes them again.
            cached.forEach { entry ->
                coroutineContext.ensureActive()
                if (
                    entry.createdAtMillis > now ||
                    now - entry.createdAtMillis > CACHE_TTL_MILLIS
                ) {
                    deleteCachedFile(entry.file)
                }
            }
            // Candidates must cover the whole requested box and hold between 1 byte and 8 MiB;
            // among them the one with the smallest area is used.
            val reusable =
                cached
                    .filter {
                        it.createdAtMillis <= now && now - it.createdAtMillis <= CACHE_TTL_MILLIS
                    }
                    .filter { it.bounds.contains(bounds) }
                    .filter { it.file.length() in 1..MAX_RESPONSE_BYTES }
                    .minByOrNull { it.bounds.areaSquareMeters() }
            if (reusable != null) {
                try {
                    val graph = WalkingRoadGraph.read(reusable.file)
                    // Bumping the modification time makes trimCache, which evicts by oldest
                    // modification, treat this entry as recently used; the creation time in the
                    // name is unchanged, so expiry still counts from download.
                    if (!reusable.file.setLastModified(now)) {
                        Log.w(TAG, "event=route_cache_touch_failed")
                    }
                    return@withContext graph
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w(TAG, "event=route_cache_invalid error=${error.javaClass.simpleName}")
                    deleteCachedFile(reusable.file)
                }
            }
            val temporary =
                try {
                    // Created inside the cache directory so the later ATOMIC_MOVE stays on one
                    // filesystem; stray .part files left by a crash are removed by the next
                    // prepareCache.
                    File.createTempFile("walking-download-", ".part", cacheDirectory)
                } catch (error: IOException) {
                    Log.w(
                        TAG,
                        "event=route_cache_prepare_failed error=${error.javaClass.simpleName}",
                    )
                    throw WalkingRouteException("route_cache_unavailable")
                }
            try {
                downloadRoads(bounds, temporary)
                coroutineContext.ensureActive()
                val graph = WalkingRoadGraph.read(temporary)
                coroutineContext.ensureActive()
                // Negative coordinates keep their minus sign, which contains no underscore, so
                // listCachedRoads can still split the name into exactly five fields.
                val finalFile = File(cacheDirectory, "${CACHE_VERSION}_${bounds.encoded()}_$now.json")
                try {
                    Files.move(
                        temporary.toPath(),
                        finalFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                    // The new file is protected from eviction; the graph returned below was
                    // already parsed from the temporary file before the move.
                    trimCache(finalFile)
                } catch (error: IOException) {
                    Log.w(
                        TAG,
                        "event=route_cache_publish_failed error=${error.javaClass.simpleName}",
                    )
                    throw WalkingRouteException("route_cache_unavailable")
                }
                graph
            } finally {
                // After a successful move the temporary path no longer exists, so this only
                // removes leftovers from failed or cancelled attempts.
                if (temporary.exists() && !temporary.delete()) {
                    Log.w(TAG, "event=route_cache_temporary_cleanup_failed")
                }
            }
        }

    private fun prepareCache() {
        // The directory must exist or be creatable and be writable; otherwise every plan fails
        // with route_cache_unavailable.
        if ((!cacheDirectory.isDirectory && !cacheDirectory.mkdirs()) || !cacheDirectory.canWrite()) {
            throw WalkingRouteException("route_cache_unavailable")
        }
        val files =
            cacheDirectory.listFiles()
                ?: throw WalkingRouteException("route_cache_unavailable")
        files.forEach { file ->
            val obsoletePartial =
                file.name.startsWith("walking-download-") && file.name.endsWith(".part")
            // Files with the walking-v1_ prefix are never read by listCachedRoads, so they are
            // removed here.
            val obsoleteGraph = file.name.startsWith("walking-v1_") && file.name.endsWith(".json")
            // A single undeletable leftover fails the whole call rather than leaving the cache
            // partly cleaned.
            if (file.isFile && (obsoletePartial || obsoleteGraph) && !file.delete()) {
                Log.w(TAG, "event=route_cache_obsolete_cleanup_failed")
                throw WalkingRouteException("route_cache_unavailable")
            }
        }
        trimCache(null)
    }

    private fun listCachedRoads(): List<CachedRoads> {
        val files =
            cacheDirectory.listFiles()
                ?: throw WalkingRouteException("route_cache_unavailable")
        // Files without the walking-v2_ prefix and .json suffix are ignored and left in place;
        // only matching files with malformed names are deleted.
        return files.mapNotNull { file ->
            if (!file.isFile || !file.name.startsWith("walking-v2_") || !file.name.endsWith(".json")) {
                return@mapNotNull null
            }
            val encoded = file.name.removePrefix("walking-v2_").removeSuffix(".json")
            val parts = encoded.split('_')
            if (parts.size != 5) {
                deleteCachedFile(file)
                return@mapNotNull null
            }
            val south = parts[0].toDoubleOrNull()
            val west = parts[1].toDoubleOrNull()
            val north = parts[2].toDoubleOrNull()
            val east = parts[3].toDoubleOrNull()
            val createdAtMillis = parts[4].toLongOrNull()
            // Empty or inverted boxes are rejected here; the creation time is not range-checked,
            // since loadGraph discards future or expired entries itself.
            if (
                south == null ||
                west == null ||
                north == null ||
                east == null ||
                createdAtMillis == null ||
                !south.isFinite() ||
                !west.isFinite() ||
                !north.isFinite() ||
                !east.isFinite() ||
                south >= north ||
                west >= east
            ) {
                deleteCachedFile(file)
                return@mapNotNull null
            }
            CachedRoads(file, RoadBounds(south, west, north, east), createdAtMillis)
        }
    }

    private fun trimCache(protectedFile: File?) {
        // Oldest modification first, so entries last reused or written longest ago are evicted
        // first.
        val entries = listCachedRoads().sortedBy { it.file.lastModified() }
        var totalBytes = entries.sumOf { it.file.length() }
        entries.forEach { entry ->
            if (totalBytes <= MAX_CACHE_BYTES) return
            // The protected file is never deleted, but its bytes still count toward the total.
            if (entry.file != protectedFile) {
                val length = entry.file.length()
                if (entry.file.delete()) {
                    totalBytes -= length
                } else {
                    Log.w(TAG, "event=route_cache_eviction_failed")
                }
            }
        }
        // Reached only when protected or undeletable files keep the cache above 128 MiB.
        if (totalBytes > MAX_CACHE_BYTES) {
            throw WalkingRouteException("route_cache_unavailable")
        }
    }

    private fun deleteCachedFile(file: File) {
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "event=route_cache_cleanup_failed")
        }
    }

    private suspend fun downloadRoads(bounds: RoadBounds, temporary: File) {
        try {
            // The 30 s coroutine timeout covers the whole exchange, while the connection's own
            // connect and read timeouts limit each blocking step separately.
            withTimeout(REQUEST_TIMEOUT_MILLIS) {
                coroutineScope {
                    val connection = withContext(Dispatchers.IO) {
                        (URL(OVERPASS_ENDPOINT).openConnection() as HttpURLConnection).apply {
                            requestMethod = "POST"
                            connectTimeout = REQUEST_TIMEOUT_MILLIS.toInt()
                            readTimeout = REQUEST_TIMEOUT_MILLIS.toInt()
                            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                            setRequestProperty("Accept", "application/json")
                            setRequestProperty("User-Agent", "AirPush-Android-Walking/1.0")
                            instanceFollowRedirects = false
                            doOutput = true
                        }
                    }
                    // Disconnecting from this coroutine unblocks socket I/O when the download is cancelled.
                    // The closer is cancelled once the download finishes, so the connection is closed on every path.
                    val cancellationCloser =
                        launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
                            try {
                                awaitCancellation()
                            } finally {
                                connection.disconnect()
                            }
                        }
                    // Without cancelling the closer on every path, coroutineScope would wait
                    // forever for its child, which only ends when cancelled.
                    try {
                        withContext(Dispatchers.IO) {
                            // Highway ways in the bounds plus their walking restrictions, recursing down to member nodes.
                            val query =
                                "[out:json][timeout:25][maxsize:16777216];" +
                                    "way[highway](${bounds.query()})->.roads;" +
                                    "(rel(bw.roads)[type=restriction];rel(bw.roads)[type=\"restriction:foot\"];)->.restrictions;" +
                                    "(.roads;.restrictions;);" +
                                    "(._;>>;);out body;"
                            val body = "data=${URLEncoder.encode(query, "UTF-8")}".toByteArray(Charsets.UTF_8)
                            // Fixed-length mode sends the known body size instead of buffering or
                            // chunking the request.
                            connection.setFixedLengthStreamingMode(body.size)
                            connection.outputStream.use { it.write(body) }
                            val responseCode = connection.responseCode
                            if (responseCode == 429) {
                                throw WalkingRouteException("route_rate_limited")
                            }
                            // Redirects are disabled, so any 3xx status is also reported as a
                            // server error.
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                throw WalkingRouteException("route_server_error")
                            }
                            // `contentLengthLong` is -1 when a valid chunked response omits the length.
                            val declaredBytes = connection.contentLengthLong
                            // Rejects an oversized response before reading; an unknown length (-1)
                            // is instead checked while streaming.
                            if (declaredBytes > MAX_RESPONSE_BYTES) {
                                throw WalkingRouteException("route_response_too_large")
                            }
                            var totalBytes = 0L
                            connection.inputStream.use { input ->
                                temporary.outputStream().use { output ->
                                    val buffer = ByteArray(16 * 1024)
                                    while (true) {
                                        coroutineContext.ensureActive()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        totalBytes += read
                                        // The limit is checked before writing, so at most 8 MiB
                                        // ever reaches the temporary file.
                                        if (totalBytes > MAX_RESPONSE_BYTES) {
                                            throw WalkingRouteException("route_response_too_large")
                                        }
                                        output.write(buffer, 0, read)
                                    }
                                    // Forces the bytes to storage before the file is parsed and
                                    // renamed into the cache.
                                    output.fd.sync()
                                }
                            }
                            // An empty body is rejected, and a known declared length must match
                            // exactly, which catches truncated transfers.
                            if (totalBytes == 0L || (declaredBytes >= 0 && totalBytes != declaredBytes)) {
                                throw WalkingRouteException("route_invalid_road_data")
                            }
                        }
                    } catch (error: Throwable) {
                        cancellationCloser.cancelAndJoin()
                        throw error
                    }
                    cancellationCloser.cancelAndJoin()
                }
            }
        } catch (error: TimeoutCancellationException) {
            // Rethrow if the caller itself was cancelled rather than timed out.
            coroutineContext.ensureActive()
            throw WalkingRouteException("route_network_timeout")
        } catch (error: CancellationException) {
            // Other cancellations pass through unchanged; the timeout clause above must stay first
            // because TimeoutCancellationException is a CancellationException.
            throw error
        } catch (error: WalkingRouteException) {
            throw error
        } catch (error: IOException) {
            // An IOException caused by the closer's disconnect during cancellation is turned back
            // into cancellation here instead of a network error.
            coroutineContext.ensureActive()
            Log.w(TAG, "event=route_download_failed error=${error.javaClass.simpleName}")
            throw WalkingRouteException("route_network_unavailable")
        }
    }

    /**
     * createdAtMillis comes from the file name, not from the file's modification time.
     */
    private data class CachedRoads(
        val file: File,
        val bounds: RoadBounds,
        val createdAtMillis: Long,
    )

    private data class RoadBounds(
        val south: Double,
        val west: Double,
        val north: Double,
        val east: Double,
    ) {
        /**
         * Plain edge comparison with no antimeridian wrapping, matching how createBounds builds
         * boxes.
         */
        fun contains(other: RoadBounds): Boolean =
            south <= other.south &&
                west <= other.west &&
                north >= other.north &&
                east >= other.east

        /**
         * Spherical rectangle area R²·Δλ·(sin north − sin south); a 0.01° by 0.01° box at the
         * equator gives about 1.236e6 m².
         */
        fun areaSquareMeters(): Double {
            val degreesToArea =
                Math.toRadians(east - west) *
                    (EARTH_RADIUS_METERS * EARTH_RADIUS_METERS)
            return degreesToArea *
                (sin(Math.toRadians(north)) - sin(Math.toRadians(south)))
        }

        fun encoded(): String =
            String.format(Locale.US, "%.6f_%.6f_%.6f_%.6f", south, west, north, east)

        /**
         * Overpass expects the box as south,west,north,east.
         */
        fun query(): String =
            String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", south, west, north, east)
    }

    companion object {
        // Only one route computation runs at a time; every planner instance shares this lock.
        private val PLAN_MUTEX = Mutex()
        private const val TAG = "WalkingRoutePlanner"
        private const val OVERPASS_ENDPOINT = "https://overpass-api.de/api/interpreter"
        private const val REQUEST_TIMEOUT_MILLIS = 30_000L
        /**
         * Separate from the query's maxsize, which limits memory on the server rather than the
         * size of the response.
         */
        private const val MAX_RESPONSE_BYTES = 8L * 1024 * 1024
        /**
         * Applied to walking-v2_ files only.
         */
        private const val MAX_CACHE_BYTES = 128L * 1024 * 1024
        private const val MAX_AREA_SQUARE_METERS = 100_000_000.0
        private const val EARTH_RADIUS_METERS = 6_371_008.8
        private const val CACHE_VERSION = "walking-v2"
        /**
         * Seven days, i.e. 604,800,000 ms.
         */
        private const val CACHE_TTL_MILLIS = 7L * 24 * 60 * 60 * 1_000
    }
}
