/*
 * Keeps a per-device running total of consumed trial milliseconds, clamped to 0..1,800,000, in
 * three stores. floorUsed loads all three once under lock and caches their maximum in mem. After
 * that, later reads return only the cache. remember raises the cache and writes "machineId|usedMs"
 * to every store when the value is not below the cache or nothing is cached. Every store read or
 * write swallows its own failure, so a missing or broken store counts as 0.
 */
package com.telnefen.vpnpro

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Keeps the consumed offline trial time (capped at 30 minutes) so it cannot be
 * reset by rolling back the clock. The value is bound to this device's machine id
 * and stored in three places:
 *  1. private filesDir
 *  2. app external files dir
 *  3. a MediaStore Download file ("pvhw_<id>.txt")
 *
 * The highest value found across the stores wins, and the stored value never goes down.
 */
object TrialHardware {

    private const val FILE = "trial_hw_v1.txt" // machineId|usedMs
    private val lock = Any()

    /**
     * A value of -1 means the stores have not been read yet; lastDiskUsed holds the last value
     * loaded or written and lets identical rewrites be skipped.
     */
    @Volatile private var mem: Long = -1L
    @Volatile private var lastDiskUsed: Long = -1L

    /** Highest known used-ms across all stores for this device (0 if none). */
    fun floorUsed(ctx: Context): Long = synchronized(lock) {
        if (mem < 0L) {
            val id = LicenseStore.machineId(ctx)
            mem = maxOf(
                readFile(File(ctx.filesDir, FILE), id),
                readExternal(ctx, id),
                readMedia(ctx, id),
            )
            lastDiskUsed = mem
        }
        mem
    }

    /** Remember a consumed value (never lowers the stored one). */
    fun remember(ctx: Context, usedMs: Long) {
        // Clamps to 0 through 30 minutes, so -5 becomes 0 and 2,000,000 becomes 1,800,000.
        val used = usedMs.coerceIn(0L, 1_800_000L)
        synchronized(lock) {
            if (mem < 0L || used >= mem) {
                mem = used
                // For example, after floorUsed loaded 600000, calling remember(600000) updates mem
                // but returns here without touching any store.
                if (used == lastDiskUsed) return // unchanged value, no rewrite
                lastDiskUsed = used
                val id = LicenseStore.machineId(ctx)
                val line = "$id|$used"
                // Each store write is wrapped separately so a failure in one store still lets the
                // others be written.
                runCatching { File(ctx.filesDir, FILE).writeText(line) }
                runCatching { ctx.getExternalFilesDir(null)?.let { File(it, FILE).writeText(line) } }
                writeMedia(ctx, id, used)
            }
        }
    }

    private fun readExternal(ctx: Context, id: String): Long {
        val d = ctx.getExternalFilesDir(null) ?: return 0L
        return readFile(File(d, FILE), id)
    }

    private fun readFile(f: File, id: String): Long = runCatching {
        if (!f.exists()) 0L else parse(f.readText(), id)
    }.getOrDefault(0L)

    private fun parse(text: String, id: String): Long {
        val p = text.trim().split('|')
        if (p.size != 2 || p[0] != id) return 0L
        // With id "abc", "abc|900000" gives 900000, "abc|2000000" gives 1800000, and "abc|-3",
        // "abc|x" or "xyz|5" all give 0.
        return (p[1].toLongOrNull() ?: 0L).takeIf { it > 0L }?.coerceAtMost(1_800_000L) ?: 0L
    }

    /**
     * Only the first 16 characters of the id go into the file name; shorter ids are used whole.
     */
    private fun mediaName(id: String) = "pvhw_${id.take(16)}.txt"

    private fun readMedia(ctx: Context, id: String): Long = runCatching {
        // MediaStore.Downloads exists only from API 29, so older devices count this store as 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0L
        val name = mediaName(id)
        val coll = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val proj = arrayOf(MediaStore.MediaColumns._ID)
        ctx.contentResolver.query(coll, proj, "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf(name), null)?.use { c ->
            if (!c.moveToFirst()) return 0L
            val uri = ContentUris.withAppendedId(coll, c.getLong(0))
            ctx.contentResolver.openInputStream(uri)?.use { ins -> parse(ins.reader().readText(), id) } ?: 0L
        } ?: 0L
    }.getOrDefault(0L)

    private fun writeMedia(ctx: Context, id: String, used: Long) {
        runCatching {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
            val name = mediaName(id)
            val resolver = ctx.contentResolver
            val coll = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            var uri: Uri? = resolver.query(coll, arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf(name), null)
                ?.use { c -> if (c.moveToFirst()) ContentUris.withAppendedId(coll, c.getLong(0)) else null }
            val payload = "$id|$used".toByteArray()
            if (uri != null) {
                // The "wt" mode truncates the file first, so a shorter new value leaves no
                // trailing bytes from the old one.
                resolver.openOutputStream(uri, "wt")?.use { it.write(payload) }
            } else {
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/PersianVpn")
                    // The pending flag keeps the new entry hidden from other apps until the update
                    // below clears it after the payload is written.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                uri = resolver.insert(coll, cv)
                if (uri != null) {
                    resolver.openOutputStream(uri!!)?.use { it.write(payload) }
                    resolver.update(uri!!, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                }
            }
        }
    }
}
