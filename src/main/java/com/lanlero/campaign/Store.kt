/*
 * Keeps supporters, sync bookkeeping and an outgoing SMS queue in one SQLite database behind a
 * process-wide singleton. Local edits go through save, which validates the record, checks
 * ownership and marks the row dirty; a sync loop then reads pendingChanges, uploads them, and
 * calls acknowledge or reject with the same row so the updated_at match decides whether a newer
 * edit survives. Server records arrive through applyRemote, and cursor holds the sync position in
 * the meta table. Bulk texts are queued as one batch, drained one at a time by nextSms and
 * smsResult, and summarised by smsProgress.
 */
package com.lanlero.campaign

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/** Single point of truth for supporter data and sync state. */
class Store private constructor(context: Context) : SQLiteOpenHelper(context, "campaign.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Booleans are stored as 0/1 integers; error defaults to empty, and an empty error on a
        // dirty row means "waiting to upload".
        db.execSQL(
            """CREATE TABLE supporters(id TEXT PRIMARY KEY, name TEXT NOT NULL, phone TEXT NOT NULL, id_number TEXT NOT NULL,
            birth_year INTEGER, village TEXT NOT NULL, polling_station TEXT NOT NULL, notes TEXT NOT NULL, consent INTEGER NOT NULL,
            opted_out INTEGER NOT NULL, deleted INTEGER NOT NULL, created_by TEXT NOT NULL, created_by_name TEXT NOT NULL,
            created_at TEXT NOT NULL, updated_at TEXT NOT NULL, dirty INTEGER NOT NULL, error TEXT NOT NULL DEFAULT '')"""
        )
        // Matches the NOCASE ordering used by the name-sorted queries below.
        db.execSQL("CREATE INDEX supporters_name ON supporters(name COLLATE NOCASE)")
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL(
            """CREATE TABLE sms_queue(id INTEGER PRIMARY KEY AUTOINCREMENT, batch TEXT NOT NULL, phone TEXT NOT NULL, body TEXT NOT NULL,
            status TEXT NOT NULL, error TEXT NOT NULL DEFAULT '', created_at TEXT NOT NULL)"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * ISO-8601 UTC text; timestamps are compared as strings in save and applyRemote.
     */
    private fun now() = Instant.now().toString()

    /**
     * Maps the current cursor row to a Supporter; a NULL birth_year stays null and the dirty
     * column becomes pending.
     */
    private fun row(c: Cursor) = Supporter(
        id = c.getString(c.getColumnIndexOrThrow("id")), name = c.getString(c.getColumnIndexOrThrow("name")),
        phone = c.getString(c.getColumnIndexOrThrow("phone")), idNumber = c.getString(c.getColumnIndexOrThrow("id_number")),
        birthYear = c.getColumnIndexOrThrow("birth_year").let { if (c.isNull(it)) null else c.getInt(it) },
        village = c.getString(c.getColumnIndexOrThrow("village")),
        pollingStation = c.getString(c.getColumnIndexOrThrow("polling_station")),
        notes = c.getString(c.getColumnIndexOrThrow("notes")),
        consent = c.getInt(c.getColumnIndexOrThrow("consent")) == 1,
        optedOut = c.getInt(c.getColumnIndexOrThrow("opted_out")) == 1,
        deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) == 1,
        createdBy = c.getString(c.getColumnIndexOrThrow("created_by")),
        createdByName = c.getString(c.getColumnIndexOrThrow("created_by_name")),
        createdAt = c.getString(c.getColumnIndexOrThrow("created_at")),
        updatedAt = c.getString(c.getColumnIndexOrThrow("updated_at")),
        pending = c.getInt(c.getColumnIndexOrThrow("dirty")) == 1,
        error = c.getString(c.getColumnIndexOrThrow("error")),
    )

    /**
     * The cursor is closed by use even if row throws, e.g. on a missing column.
     */
    private fun query(sql: String, vararg args: String): List<Supporter> =
        readableDatabase.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(row(c)) } }

    /**
     * Writing a dirty row always clears error, so a rejected record that is edited again becomes
     * eligible for pendingChanges once more.
     */
    private fun values(s: Supporter, dirty: Boolean) = ContentValues().apply {
        put("id", s.id); put("name", s.name); put("phone", s.phone); put("id_number", s.idNumber)
        s.birthYear?.let { put("birth_year", it) } ?: putNull("birth_year")
        put("village", s.village); put("polling_station", s.pollingStation); put("notes", s.notes)
        put("consent", if (s.consent) 1 else 0); put("opted_out", if (s.optedOut) 1 else 0)
        put("deleted", if (s.deleted) 1 else 0); put("created_by", s.createdBy)
        put("created_by_name", s.createdByName); put("created_at", s.createdAt)
        put("updated_at", s.updatedAt); put("dirty", if (dirty) 1 else 0)
        put("error", if (dirty) "" else s.error)
    }

    @Synchronized
    fun save(actor: JSONObject, input: Supporter): Supporter {
        // Validation runs first, so the checks below see the normalised record.
        val s = Rules.validate(input)
        // Blank ID numbers skip the check; deleted rows and the record's own id never count as
        // duplicates.
        s.idNumber.takeIf { it.isNotEmpty() }?.let { duplicate(it, s.id)?.let { d -> throw IllegalArgumentException("ID number ${s.idNumber} is already registered as ${d.name}") } }
        val old = get(s.id)
        // Only the original registrar or an admin may change an existing row; a failure throws
        // IllegalArgumentException.
        require(old == null || actor.isAdmin || old.createdBy == actor.getString("id")) { "You can only change supporters you registered" }
        val time = now()
        // Creator fields and createdAt are kept from the stored row; updatedAt never goes
        // lexically below the old value, so a pending upload tagged with the old stamp cannot be
        // acknowledged over this edit.
        val result = s.copy(createdBy = old?.createdBy ?: actor.getString("id"), createdByName = old?.createdByName ?: actor.getString("name"),
            createdAt = old?.createdAt ?: time, updatedAt = maxOf(time, old?.updatedAt ?: ""), pending = true, error = "")
        writableDatabase.insertWithOnConflict("supporters", null, values(result, true), SQLiteDatabase.CONFLICT_REPLACE)
        return result
    }

    @Synchronized
    fun delete(actor: JSONObject, s: Supporter) = save(actor, s.copy(deleted = true))
    fun get(id: String) = query("SELECT * FROM supporters WHERE id=?", id).firstOrNull()
    fun duplicate(idNumber: String, except: String) = query("SELECT * FROM supporters WHERE id_number=? AND id<>? AND deleted=0", idNumber, except).firstOrNull()

    fun search(text: String = "", village: String = "", station: String = "", limit: Int = 200): List<Supporter> {
        val where = mutableListOf("deleted=0"); val args = mutableListOf<String>()
        if (text.isNotBlank()) {
            val digits = text.filter { it.isDigit() }
            where += "(name LIKE ? ESCAPE '\\' OR id_number LIKE ? OR phone LIKE ?)"
            // The name pattern escapes backslash, % and _, so "a_b" matches that literal text, not
            // any single character.
            val like = "%${text.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}%"
            // Strips a leading 254 then 0, so "+254 712 345" and "0712345" both give "712345" for
            // a substring match on phone.
            val local = digits.removePrefix("254").removePrefix("0")
            // Digits contain no wildcards, so the other two patterns need no ESCAPE; with too few
            // digits a NUL pattern is passed, which only equals a value consisting of that
            // character and so leaves the clause effectively unmatched.
            args += listOf(like, if (digits.isEmpty()) "\u0000" else "$digits%", if (local.length >= 3) "%$local%" else "\u0000")
        }
        if (village.isNotEmpty()) { where += "village=?"; args += village }
        if (station.isNotEmpty()) { where += "polling_station=?"; args += station }
        // limit is an Int, so interpolating it cannot inject text; all user text goes through
        // bound arguments.
        return query("SELECT * FROM supporters WHERE ${where.joinToString(" AND ")} ORDER BY name COLLATE NOCASE LIMIT $limit", *args.toTypedArray())
    }

    fun count(village: String = "", station: String = "", textableOnly: Boolean = false): Int {
        val where = mutableListOf("deleted=0"); val args = mutableListOf<String>()
        if (village.isNotEmpty()) { where += "village=?"; args += village }
        if (station.isNotEmpty()) { where += "polling_station=?"; args += station }
        // Same conditions as audience, so count(textableOnly = true) equals audience(...).size for
        // the same filters.
        if (textableOnly) where += "phone<>'' AND consent=1 AND opted_out=0"
        return readableDatabase.rawQuery("SELECT COUNT(*) FROM supporters WHERE ${where.joinToString(" AND ")}", args.toTypedArray()).use { it.moveToFirst(); it.getInt(0) }
    }

    fun audience(village: String = "", station: String = ""): List<Supporter> {
        val where = mutableListOf("deleted=0", "phone<>''", "consent=1", "opted_out=0"); val args = mutableListOf<String>()
        if (village.isNotEmpty()) { where += "village=?"; args += village }
        if (station.isNotEmpty()) { where += "polling_station=?"; args += station }
        return query("SELECT * FROM supporters WHERE ${where.joinToString(" AND ")} ORDER BY name COLLATE NOCASE", *args.toTypedArray())
    }

    /**
     * column is interpolated, and only the two fixed names below are passed; grouping with NOCASE
     * folds "Kisumu" and "KISUMU" into one entry.
     */
    private fun distinct(column: String) = readableDatabase.rawQuery(
        "SELECT $column FROM supporters WHERE deleted=0 AND $column<>'' GROUP BY $column COLLATE NOCASE ORDER BY $column COLLATE NOCASE", null
    ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    fun villages() = distinct("village")
    fun stations() = distinct("polling_station")
    fun all() = query("SELECT * FROM supporters WHERE deleted=0 ORDER BY name COLLATE NOCASE")

    fun stats(zone: ZoneId = ZoneId.systemDefault(), today: LocalDate = LocalDate.now(zone)): Stats {
        val active = query("SELECT * FROM supporters WHERE deleted=0")
        // A createdAt that does not parse gives null, so that supporter is left out of the day
        // counts.
        val day = { s: Supporter -> runCatching { Instant.parse(s.createdAt).atZone(zone).toLocalDate() }.getOrNull() }
        // Empty keys are grouped as "Not recorded"; groups are sorted by size, largest first.
        fun top(key: (Supporter) -> String) = active.groupBy { key(it).ifEmpty { "Not recorded" } }.map { (k, v) -> Count(k, v.size) }.sortedByDescending { it.count }
        // The weekly count uses isAfter(today minus 7): with today the 10th, the 4th to the 10th
        // are counted.
        return Stats(active.size, active.count { day(it) == today }, active.count { day(it)?.isAfter(today.minusDays(7)) == true },
            active.count { it.textable }, pendingCount(), errorCount(), top { it.village }, top { it.pollingStation }, top { it.createdByName })
    }

    /**
     * Rows with an error are held back, so a rejected record is not resent until it is edited
     * again.
     */
    fun pendingChanges(limit: Int = 200) = query("SELECT * FROM supporters WHERE dirty=1 AND error='' ORDER BY updated_at LIMIT $limit")
    /**
     * Includes rejected rows, so errorCount is always a subset of this.
     */
    fun pendingCount() = readableDatabase.rawQuery("SELECT COUNT(*) FROM supporters WHERE dirty=1", null).use { it.moveToFirst(); it.getInt(0) }
    fun errorCount() = readableDatabase.rawQuery("SELECT COUNT(*) FROM supporters WHERE dirty=1 AND error<>''", null).use { it.moveToFirst(); it.getInt(0) }
    fun withErrors() = query("SELECT * FROM supporters WHERE dirty=1 AND error<>'' ORDER BY name COLLATE NOCASE")

    @Synchronized
    fun acknowledge(uploaded: Supporter) {
        // The updated_at match leaves the row dirty if it was edited after the copy was uploaded.
        writableDatabase.execSQL("UPDATE supporters SET dirty=0,error='' WHERE id=? AND updated_at=?", arrayOf(uploaded.id, uploaded.updatedAt))
    }

    @Synchronized
    fun reject(uploaded: Supporter, message: String) {
        // Messages are cut to 300 characters; like acknowledge, a newer local edit is not touched.
        writableDatabase.execSQL("UPDATE supporters SET error=? WHERE id=? AND updated_at=?", arrayOf(message.take(300), uploaded.id, uploaded.updatedAt))
    }

    @Synchronized
    @Throws(JSONException::class)
    fun applyRemote(list: List<JSONObject>) {
        // All records are applied in one transaction, so a JSONException on any entry rolls back
        // the whole list.
        val db = writableDatabase; db.beginTransaction()
        try {
            for (j in list) {
                val id = j.getString("id"); val local = get(id)
                // A pending local edit with a later updatedAt wins over the server copy and is
                // left to upload.
                if (local?.pending == true && local.updatedAt > j.getString("updatedAt")) continue
                // Server deletions remove the row outright rather than marking it deleted.
                if (j.getBoolean("deleted")) { db.delete("supporters", "id=?", arrayOf(id)); continue }
                val s = Supporter(id, j.getString("name"), j.getString("phone"), j.getString("idNumber"), if (j.isNull("birthYear")) null else j.getInt("birthYear"),
                    j.getString("village"), j.getString("pollingStation"), j.getString("notes"), j.getBoolean("consent"), j.getBoolean("optedOut"),
                    false, j.getString("createdBy"), j.optString("createdByName"), j.getString("createdAt"), j.getString("updatedAt"))
                // Stored with dirty=0, replacing any existing row with the same id.
                db.insertWithOnConflict("supporters", null, values(s, false), SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Kept as text in meta; reads 0 before the first sync or after clear.
     */
    var cursor: Long
        get() = readableDatabase.rawQuery("SELECT value FROM meta WHERE key='cursor'", null).use { if (it.moveToFirst()) it.getString(0).toLong() else 0L }
        set(value) = writableDatabase.execSQL("INSERT OR REPLACE INTO meta(key,value) VALUES('cursor',?)", arrayOf(value.toString()))

    @Synchronized
    fun clear() {
        val db = writableDatabase
        // Empties supporters, sync position and the SMS queue; the three deletes are not wrapped
        // in a transaction.
        db.delete("supporters", null, null); db.delete("meta", null, null); db.delete("sms_queue", null, null)
    }

    @Synchronized
    fun queueSms(messages: List<Pair<String, String>>): String {
        // Every message in the call shares one batch id and one created_at; an empty list still
        // returns a fresh batch id with no rows.
        val batch = UUID.randomUUID().toString(); val db = writableDatabase; db.beginTransaction()
        try {
            val time = now()
            messages.forEach { (phone, body) -> db.insert("sms_queue", null, ContentValues().apply {
                put("batch", batch); put("phone", phone); put("body", body); put("status", "PENDING"); put("created_at", time)
            }) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return batch
    }

    /**
     * Returns the oldest pending message by id; it keeps returning the same one until smsResult or
     * cancelPendingSms changes its status.
     */
    fun nextSms() = readableDatabase.rawQuery("SELECT id,phone,body FROM sms_queue WHERE status='PENDING' ORDER BY id LIMIT 1", null).use {
        if (it.moveToFirst()) QueuedSms(it.getLong(0), it.getString(1), it.getString(2)) else null
    }

    @Synchronized
    fun smsResult(id: Long, sent: Boolean, error: String = "") {
        writableDatabase.execSQL("UPDATE sms_queue SET status=?,error=? WHERE id=?", arrayOf(if (sent) "SENT" else "FAILED", error, id))
    }

    @Synchronized
    fun cancelPendingSms() {
        // Touches only PENDING rows, so SENT and FAILED results are kept for smsProgress.
        writableDatabase.execSQL("UPDATE sms_queue SET status='CANCELLED' WHERE status='PENDING'")
    }

    /**
     * Reports on the batch of the highest id, i.e. the latest queued; SUM over a comparison counts
     * matching rows, and the result is null when the queue is empty.
     */
    fun smsProgress() = readableDatabase.rawQuery(
        """SELECT batch, COUNT(*), SUM(status='SENT'), SUM(status='FAILED'), SUM(status='PENDING')
        FROM sms_queue WHERE batch=(SELECT batch FROM sms_queue ORDER BY id DESC LIMIT 1) GROUP BY batch""", null
    ).use { if (it.moveToFirst()) SmsProgress(it.getString(0), it.getInt(1), it.getInt(2), it.getInt(3), it.getInt(4)) else null }

    data class QueuedSms(val id: Long, val phone: String, val body: String)
    data class SmsProgress(val batch: String, val total: Int, val sent: Int, val failed: Int, val pending: Int)

    companion object {
        @Volatile
        private var instance: Store? = null

        /**
         * Double-checked locking on the volatile field; the application context is kept so the
         * singleton holds no shorter-lived context.
         */
        fun get(context: Context): Store = instance ?: synchronized(this) {
            instance ?: Store(context.applicationContext).also { instance = it }
        }

        /**
         * Day-month-year display pattern such as "5 Mar 2024"; it is not used for stored
         * timestamps, which are ISO text.
         */
        val dateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")

        /** Closes and discards the shared store so the next `get` opens a new one. */
        internal fun resetForTest() = synchronized(this) {
            // Closing releases the open database handles before the reference is dropped.
            instance?.close()
            instance = null
        }
    }
}
