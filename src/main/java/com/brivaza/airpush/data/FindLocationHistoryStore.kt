/*
 * Keeps car-sourced location fixes per device in SQLite, in a history table keyed by scope, device
 * and capture time and in a table holding each device's newest fix. savePoint checks a fix and
 * rejects a different fix already stored for the same capture time. It then advances the
 * newest-fix row and adds a history row only when no car-sourced row lies within a minute of it,
 * all inside one transaction. savePoint, localLatest and query first prune history rows older than
 * seven days or more than two minutes ahead, so history stays bounded. onUpgrade migrates older
 * schemas step by step to version 4, and all reads and writes use the "local" scope.
 */
package com.brivaza.airpush.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.brivaza.airpush.core.model.FindLocationSource
import com.brivaza.airpush.core.model.LocationPoint

/**
 * Schema version 4; opening a database with a lower stored version runs onUpgrade with that old
 * version.
 */
internal class FindLocationHistoryStore(context: Context) : SQLiteOpenHelper(
    context, "airpush_find_history.db", null, 4,
) {
    override fun onCreate(db: SQLiteDatabase) = createTables(db)

    /**
     * The steps are cumulative, so a version 1 database runs all three blocks in order.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // SQLite index names are schema-wide and the index keeps its name after the rename, so
            // it is dropped first or createTables would fail creating it again.
            db.execSQL("DROP INDEX IF EXISTS index_location_device_time")
            // Old rows are copied into the new layout with scope 'local' and source
            // LOCAL_BLUETOOTH.
            db.execSQL("ALTER TABLE device_location RENAME TO device_location_v1")
            createTables(db)
            db.execSQL(
                "INSERT INTO device_location(scope, device_id, timestamp_millis, latitude, " +
                    "longitude, speed_kmh, accuracy_meters, address, source) SELECT " +
                    "'local', device_id, timestamp_millis, latitude, longitude, speed_kmh, " +
                    "accuracy_meters, address, 'LOCAL_BLUETOOTH' FROM device_location_v1",
            )
            db.execSQL("DROP TABLE device_location_v1")
        }
        if (oldVersion < 3) {
            // Only local rows are kept; rows of other scopes and the old find tables are dropped.
            db.delete("device_location", "scope<>?", arrayOf(LOCAL_SCOPE))
            db.execSQL("DROP TABLE IF EXISTS find_latest")
            db.execSQL("DROP TABLE IF EXISTS find_sync")
        }
        // Fills the newest-fix table from history: for each local device it takes the valid
        // car-sourced row that has no newer valid car-sourced row, using the same ranges as
        // savePoint, and INSERT OR IGNORE keeps any row already present.
        if (oldVersion < 4) {
            createLastLocationTable(db)
            val now = System.currentTimeMillis()
            // One upper bound serves both the outer row and the NOT EXISTS check; with now at
            // 1,000,000 it is 1,120,000.
            val future = now + FUTURE_TOLERANCE_MILLIS
            db.execSQL(
                "INSERT OR IGNORE INTO device_last_location " +
                    "(scope,device_id,timestamp_millis,latitude,longitude,speed_kmh," +
                    "accuracy_meters,address,source,ingest_id) " +
                    "SELECT p.scope,p.device_id,p.timestamp_millis,p.latitude,p.longitude," +
                    "p.speed_kmh,p.accuracy_meters,p.address,p.source,p.ingest_id " +
                    "FROM device_location p " +
                    "WHERE p.scope=? AND p.source IN ('CAR_GNSS','CAR_FUSED','CAR_NETWORK') " +
                    "AND p.timestamp_millis>0 AND p.timestamp_millis<=? " +
                    "AND p.latitude BETWEEN -90 AND 90 AND p.longitude BETWEEN -180 AND 180 " +
                    "AND (p.speed_kmh IS NULL OR p.speed_kmh BETWEEN 0 AND 360) " +
                    "AND (p.accuracy_meters IS NULL OR p.accuracy_meters BETWEEN 0 AND 10000) " +
                    "AND NOT EXISTS (SELECT 1 FROM device_location newer " +
                    "WHERE newer.scope=p.scope AND newer.device_id=p.device_id " +
                    "AND newer.source IN ('CAR_GNSS','CAR_FUSED','CAR_NETWORK') " +
                    "AND newer.timestamp_millis>p.timestamp_millis " +
                    "AND newer.timestamp_millis<=? AND newer.latitude BETWEEN -90 AND 90 " +
                    "AND newer.longitude BETWEEN -180 AND 180 " +
                    "AND (newer.speed_kmh IS NULL OR newer.speed_kmh BETWEEN 0 AND 360) " +
                    "AND (newer.accuracy_meters IS NULL OR newer.accuracy_meters BETWEEN 0 " +
                    "AND 10000))",
                arrayOf<Any>(LOCAL_SCOPE, future, future),
            )
            prune(db)
        }
    }

    /**
     * The composite primary key allows at most one history row per device per millisecond, and the
     * index serves per-device lookups by time.
     */
    private fun createTables(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE device_location (scope TEXT NOT NULL, device_id TEXT NOT NULL, " +
                "timestamp_millis INTEGER NOT NULL, latitude REAL NOT NULL, " +
                "longitude REAL NOT NULL, speed_kmh REAL, accuracy_meters REAL, " +
                "address TEXT, source TEXT NOT NULL, ingest_id INTEGER, " +
                "PRIMARY KEY(scope,device_id,timestamp_millis))",
        )
        db.execSQL("CREATE INDEX index_location_device_time ON device_location" +
            "(device_id,timestamp_millis DESC)")
        createLastLocationTable(db)
    }

    /**
     * IF NOT EXISTS lets both createTables and the version 4 step call this, and PRIMARY
     * KEY(scope,device_id) keeps one row per device.
     */
    private fun createLastLocationTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS device_last_location (scope TEXT NOT NULL, " +
                "device_id TEXT NOT NULL, timestamp_millis INTEGER NOT NULL, " +
                "latitude REAL NOT NULL, longitude REAL NOT NULL, speed_kmh REAL, " +
                "accuracy_meters REAL, address TEXT, source TEXT NOT NULL, " +
                "ingest_id INTEGER, PRIMARY KEY(scope,device_id))",
        )
    }

    fun pruneExpired() = prune(writableDatabase)

    /**
     * Only local history rows are deleted, and the newest-fix table is left as is; with now = T,
     * rows stay only within T-604,800,000 through T+120,000.
     */
    private fun prune(db: SQLiteDatabase) {
        val now = System.currentTimeMillis()
        db.delete(
            "device_location",
            "scope=? AND (timestamp_millis < ? OR timestamp_millis > ?)",
            arrayOf(LOCAL_SCOPE, (now - HISTORY_MILLIS).toString(),
                (now + FUTURE_TOLERANCE_MILLIS).toString()),
        )
    }

    /**
     * Returns true only when a history row was added; the newest-fix row may still advance when it
     * returns false.
     */
    fun savePoint(
        deviceId: String,
        point: LocationPoint,
        address: String?,
        source: FindLocationSource,
    ): Boolean {
        // A blank id throws IllegalArgumentException rather than returning false.
        require(deviceId.isNotBlank())
        if (source !in CAR_SOURCES) return false
        val now = System.currentTimeMillis()
        // Accepts timestamps from 1 to two minutes ahead, speed 0 to 360, accuracy 0 to 10,000,
        // and null speed or accuracy.
        if (point.timestampMillis !in 1L..(now + FUTURE_TOLERANCE_MILLIS) ||
            point.latitude !in -90.0..90.0 || point.longitude !in -180.0..180.0 ||
            point.speedKmh?.let { it !in 0.0..360.0 } == true ||
            point.accuracyMeters?.let { it !in 0.0..10_000.0 } == true
        ) return false
        val db = writableDatabase
        db.beginTransaction()
        try {
            // existing is the history row at this exact time, and sameTimeLast counts only when
            // the newest fix shares that time.
            val existing = readPoint(db, "device_location", deviceId, point.timestampMillis)
            val currentLast = readPoint(db, "device_last_location", deviceId, null)
            val sameTimeLast =
                currentLast?.takeIf { it.point.timestampMillis == point.timestampMillis }
            // A different point already stored for the same capture time is a conflict.
            if (listOfNotNull(existing, sameTimeLast).any {
                    // An identical resubmission passes this check and goes on, so repeated saves
                    // of one fix are not logged as conflicts.
                    it.point != point || it.source != source
                }
            ) {
                Log.w(TAG, "event=find_location_conflict reason=capture_timestamp")
                db.setTransactionSuccessful()
                return false
            }
            // Falls back to an address already stored for this time, so saving again with a null
            // address does not clear it.
            val storedAddress = address ?: existing?.address ?: sameTimeLast?.address
            val columns = values(deviceId, point, storedAddress, source)
            // The newest-fix row moves only to a strictly newer time, and an update touching other
            // than one row throws, so endTransaction rolls everything back.
            if (currentLast == null) {
                db.insertOrThrow("device_last_location", null, columns)
            } else if (point.timestampMillis > currentLast.point.timestampMillis &&
                db.update("device_last_location", columns, "scope=? AND device_id=?",
                    arrayOf(LOCAL_SCOPE, deviceId)) != 1
            ) error("Check failed.")
            // Nothing is inserted for a time already stored or older than the window; otherwise
            // any car-sourced row strictly within ±60 s blocks it, so a point at 100,000 is
            // blocked by one at 150,000 but not by one at 160,000.
            val inserted = if (existing != null ||
                point.timestampMillis < now - HISTORY_MILLIS
            ) false else db.query(
                "device_location", arrayOf("timestamp_millis"),
                "scope=? AND device_id=? AND source IN ('CAR_GNSS','CAR_FUSED','CAR_NETWORK') " +
                "AND timestamp_millis>? AND timestamp_millis<?",
                arrayOf(LOCAL_SCOPE, deviceId, (point.timestampMillis - SAMPLE_INTERVAL_MILLIS)
                    .toString(), (point.timestampMillis + SAMPLE_INTERVAL_MILLIS).toString()),
                null, null, null, "1",
            ).use { !it.moveToFirst() }
            if (inserted) db.insertOrThrow("device_location", null, columns)
            // Pruning shares the transaction, so it commits together with the insert.
            prune(db); db.setTransactionSuccessful()
            return inserted
        } finally { db.endTransaction() }
    }

    /**
     * Changes only rows at this exact time in both tables, so the newest-fix row changes only if
     * its time matches, and no match is no change and no error.
     */
    fun updateAddress(deviceId: String, timestampMillis: Long, address: String) {
        writableDatabase.apply {
            beginTransaction()
            try {
                val value = ContentValues().apply { put("address", address) }
                val where = "scope=? AND device_id=? AND timestamp_millis=?"
                val args = arrayOf(LOCAL_SCOPE, deviceId, timestampMillis.toString())
                update("device_location", value, where, args)
                update("device_last_location", value, where, args)
                setTransactionSuccessful()
            } finally { endTransaction() }
        }
    }

    /**
     * Prunes before the blank check, so blank ids still prune; the newest-fix row is not pruned by
     * age and can be older than seven days.
     */
    fun localLatest(deviceId: String): StoredLocation? {
        val db = writableDatabase
        prune(db)
        if (deviceId.isBlank()) return null
        val now = System.currentTimeMillis()
        return db.query("device_last_location", COLUMNS,
            "scope=? AND device_id=? AND source IN ('CAR_GNSS','CAR_FUSED','CAR_NETWORK') " +
            "AND timestamp_millis<=?", arrayOf(LOCAL_SCOPE, deviceId,
                (now + FUTURE_TOLERANCE_MILLIS).toString()),
            null, null, null, "1").use { if (it.moveToFirst()) it.readStored() else null }
    }

    /**
     * days outside 1, 3 or 7 throws; days=3 sets the lower bound at now-259,200,000, and points
     * come back oldest first.
     */
    fun query(deviceId: String, days: Int): List<LocationPoint> {
        require(days in setOf(1, 3, 7))
        val db = writableDatabase
        prune(db); if (deviceId.isBlank()) return emptyList()
        val now = System.currentTimeMillis()
        return db.query(
            "device_location", COLUMNS,
            "scope=? AND device_id=? AND source IN ('CAR_GNSS','CAR_FUSED','CAR_NETWORK') " +
                "AND timestamp_millis>=? AND timestamp_millis<=?",
            arrayOf(LOCAL_SCOPE, deviceId, (now - days * 86_400_000L).toString(),
                (now + FUTURE_TOLERANCE_MILLIS).toString()),
            null, null, "timestamp_millis ASC",
        ).use { c -> buildList { while (c.moveToNext()) add(c.readStored().point) } }
    }

    /**
     * A null time reads the device's single row whatever its time, as used for the newest-fix
     * table.
     */
    private fun readPoint(
        db: SQLiteDatabase,
        table: String,
        deviceId: String,
        timestampMillis: Long?,
    ): StoredLocation? {
        val where = if (timestampMillis == null) "scope=? AND device_id=?"
            else "scope=? AND device_id=? AND timestamp_millis=?"
        val args = if (timestampMillis == null) arrayOf(LOCAL_SCOPE, deviceId)
            else arrayOf(LOCAL_SCOPE, deviceId, timestampMillis.toString())
        return db.query(table, COLUMNS, where, args, null, null, null, "1")
            .use { if (it.moveToFirst()) it.readStored() else null }
    }

    /**
     * Absent values get putNull so an update overwrites earlier values instead of keeping them,
     * and ingest_id is always null.
     */
    private fun values(
        deviceId: String,
        point: LocationPoint,
        address: String?,
        source: FindLocationSource,
    ) = ContentValues().apply {
        put("scope", LOCAL_SCOPE); put("device_id", deviceId)
        put("timestamp_millis", point.timestampMillis)
        put("latitude", point.latitude); put("longitude", point.longitude)
        point.speedKmh?.let { put("speed_kmh", it) } ?: putNull("speed_kmh")
        point.accuracyMeters?.let { put("accuracy_meters", it) }
            ?: putNull("accuracy_meters")
        address?.let { put("address", it) } ?: putNull("address")
        put("source", source.name); putNull("ingest_id")
    }

    /**
     * source is stored as the enum name, so valueOf throws on a name the enum lacks.
     */
    private fun Cursor.readStored() = StoredLocation(
        LocationPoint(
            getLong(getColumnIndexOrThrow("timestamp_millis")),
            getDouble(getColumnIndexOrThrow("latitude")),
            getDouble(getColumnIndexOrThrow("longitude")),
            nullableDouble("speed_kmh"), nullableDouble("accuracy_meters"),
        ),
        getString(getColumnIndexOrThrow("address")),
        FindLocationSource.valueOf(getString(getColumnIndexOrThrow("source"))),
    )

    /**
     * Checks isNull first so a SQL NULL comes back as null instead of a number.
     */
    private fun Cursor.nullableDouble(column: String) =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getDouble(it) }

    private companion object {
        const val TAG = "AirPushFindStore"
        const val LOCAL_SCOPE = "local"
        /**
         * Minimum spacing between history rows of one device.
         */
        const val SAMPLE_INTERVAL_MILLIS = 60_000L
        /**
         * Allowance for timestamps ahead of this clock, 120,000 ms.
         */
        const val FUTURE_TOLERANCE_MILLIS = 2 * 60_000L
        /**
         * History window of seven days, 604,800,000 ms.
         */
        const val HISTORY_MILLIS = 7 * 24 * 60 * 60 * 1000L
        const val LOCATION_FIELDS = "scope TEXT NOT NULL, device_id TEXT NOT NULL, " +
            "timestamp_millis INTEGER NOT NULL, latitude REAL NOT NULL, " +
            "longitude REAL NOT NULL, speed_kmh REAL, accuracy_meters REAL, " +
            "address TEXT, source TEXT NOT NULL, ingest_id INTEGER"
        /**
         * Must match the names listed in the SQL source filters, since source is stored as the
         * enum name.
         */
        val CAR_SOURCES = setOf(FindLocationSource.CAR_GNSS, FindLocationSource.CAR_FUSED,
            FindLocationSource.CAR_NETWORK)
        const val CAR_SOURCE_SELECTION =
            "source IN ('CAR_GNSS','CAR_FUSED','CAR_NETWORK')"
        /**
         * Every column readStored reads must be listed here, or getColumnIndexOrThrow throws.
         */
        val COLUMNS = arrayOf(
            "timestamp_millis", "latitude", "longitude", "speed_kmh", "accuracy_meters",
            "address", "source", "scope",
        )
    }
}
