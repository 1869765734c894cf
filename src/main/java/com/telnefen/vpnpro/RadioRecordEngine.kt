/*
 * Records an HTTP audio stream to files on one background thread, and starts a new file whenever
 * in-stream Icy metadata announces a new "artist - title". startRecording checks the URL, sets the
 * shared flags under the lock and launches runRecordLoop. stopRecording raises the stop flag,
 * waits up to four seconds for the worker, then clears state only if the worker is still the same
 * thread. The loop reads audio in blocks of the server's metaint size; after each block it reads
 * one length byte and that many 16-byte units of metadata. Each file is named from the station or
 * track title plus a timestamp.
 */
package com.telnefen.vpnpro

import android.content.Context
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Radio recorder: starts a new file on each Icy metadata track change, with optional NERD_ file naming. */
object RadioRecordEngine {
    /**
     * Set true under the lock before the thread starts. It is cleared by the worker's finally
     * block or by stopRecording.
     */
    private val recordingFlag = AtomicBoolean(false)
    /**
     * Polled between reads by both read loops. It is reset on each start so that an earlier stop
     * cannot end the new session.
     */
    private val stopFlag = AtomicBoolean(false)
    /**
     * Updated at every track split and never cleared, so currentFile still returns the last file
     * after recording ends.
     */
    private val currentPath = AtomicReference<String?>(null)

    @Volatile
    private var worker: Thread? = null

    // Guards start/stop so two recorders can't run at once.
    private val lock = Any()

    fun isRecording(): Boolean = recordingFlag.get()

    fun currentFile(): String? = currentPath.get()

    fun startRecording(ctx: Context, streamUrl: String, stationName: String): Boolean {
        val url = streamUrl.trim()
        if (url.isBlank() || (!url.startsWith("http://") && !url.startsWith("https://"))) return false

        // Atomic check-and-set so only one recorder can start.
        synchronized(lock) {
            if (recordingFlag.get()) return false
            stopFlag.set(false)
            val appCtx = ctx.applicationContext
            val thread = Thread({
                // A blank station name falls back to "Radio", which then passes through safeName.
                val name = stationName.ifBlank { "Radio" }
                runRecordLoop(appCtx, url, name)
            }, "RadioRecordEngine").also { worker = it }
            // Publish running state only once the thread exists.
            recordingFlag.set(true)
            thread.start()
        }
        return true
    }

    fun stopRecording(@Suppress("UNUSED_PARAMETER") ctx: Context) {
        stopFlag.set(true)
        // Serialize against a concurrent startRecording and wait briefly for
        // the worker to finish finalizing its file.
        val t = synchronized(lock) { worker }
        if (t != null && t.isAlive) {
            try { t.join(4000) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        }
        synchronized(lock) {
            // If a new recorder replaced t during the join, its worker and running flag are left
            // alone.
            if (worker === t) {
                worker = null
                recordingFlag.set(false)
            }
        }
    }

    private fun runRecordLoop(ctx: Context, streamUrl: String, stationName: String) {
        // Any exception from the gate counts as false, which keeps the NERD_ prefix on file names.
        val noLogo = runCatching { MemberTierGate.canRecordNoLogo(ctx) }.getOrDefault(false)
        var conn: HttpURLConnection? = null
        var out: FileOutputStream? = null
        var lastTitle: String? = null
        try {
            conn = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0 PersianVpnPlayer/3.1 RadioRecord")
                setRequestProperty("Accept", "*/*")
                // Without this request the server sends no icy-metaint header, metaInt becomes 0
                // and the stream is copied as plain audio.
                setRequestProperty("Icy-MetaData", "1")
                setRequestProperty("Connection", "close")
            }
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            val metaInt = parseMetaInt(conn)
            val ext = guessExt(conn.contentType)
            val dir = recordingsDir(ctx).also { if (!it.exists()) it.mkdirs() }
            openNewFile(dir, stationName, null, ext, noLogo).also {
                currentPath.set(it.absolutePath)
                out = FileOutputStream(it)
            }
            val input = BufferedInputStream(conn.inputStream, 16_384)
            // The buffer is capped at 65,536 bytes. With metaInt 16000, one read can fill a whole
            // block; with metaInt 100000, a block needs at least two reads.
            val audioBuf = ByteArray(if (metaInt <= 0) 8192 else metaInt.coerceAtMost(65_536))
            if (metaInt <= 0) {
                while (!stopFlag.get()) {
                    val n = input.read(audioBuf)
                    if (n < 0) break
                    if (n == 0) continue
                    out!!.write(audioBuf, 0, n)
                }
            } else {
                while (!stopFlag.get()) {
                    // Counting exactly metaInt audio bytes keeps the reader aligned, so metadata
                    // bytes are never written into the audio file.
                    var remaining = metaInt
                    while (remaining > 0 && !stopFlag.get()) {
                        val n = input.read(audioBuf, 0, remaining.coerceAtMost(audioBuf.size))
                        // -1 marks end of stream so the outer loop exits as well.
                        if (n < 0) { remaining = -1; break }
                        if (n == 0) continue
                        out!!.write(audioBuf, 0, n)
                        remaining -= n
                    }
                    if (remaining < 0) break
                    if (stopFlag.get()) break
                    val lenByte = input.read()
                    if (lenByte < 0) break
                    // The byte counts 16-byte units: a value of 3 means 48 bytes of metadata. A
                    // value of 0 means this block has no metadata, and the next audio block
                    // follows directly.
                    val metaLen = lenByte * 16
                    if (metaLen <= 0) continue
                    val metaBuf = ByteArray(metaLen)
                    var got = 0
                    while (got < metaLen) {
                        val n = input.read(metaBuf, got, metaLen - got)
                        if (n < 0) break
                        got += n
                    }
                    // ISO-8859-1 maps each byte to one character, so a short read still decodes.
                    val metaStr = String(metaBuf, 0, got, Charsets.ISO_8859_1)
                    val title = extractStreamTitle(metaStr)
                    // Only a non-blank, changed title shaped like artist-title starts a new file;
                    // until then the file keeps the station name.
                    if (!title.isNullOrBlank() && title != lastTitle && looksLikeArtistTitle(title)) {
                        lastTitle = title
                        try { out!!.flush(); out!!.close() } catch (_: Exception) {}
                        out = null
                        openNewFile(dir, stationName, title, ext, noLogo).also {
                            currentPath.set(it.absolutePath)
                            out = FileOutputStream(it)
                        }
                    }
                }
            }
            out?.flush()
        } catch (_: Exception) {
        } finally {
            try { out?.close() } catch (_: Exception) {}
            try { conn?.disconnect() } catch (_: Exception) {}
            // HTTP errors, timeouts and IO failures all land here silently. The flag is cleared
            // here so isRecording turns false even without a stopRecording call.
            recordingFlag.set(false)
            synchronized(lock) {
                if (worker === Thread.currentThread()) worker = null
            }
        }
    }

    private fun recordingsDir(ctx: Context): File {
        val music = DownloadPathStore.resolveDir(ctx)
        return File(File(music, "NERD_V"), "Recordings")
    }

    private fun openNewFile(
        dir: File,
        stationName: String,
        streamTitle: String?,
        ext: String,
        noLogo: Boolean = false
    ): File {
        // The timestamp has one-second resolution, so two splits within the same second share a
        // base name; the loop below resolves this.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val base = if (streamTitle.isNullOrBlank())
            safeName(stationName) + "_" + ts
        else
            safeName(streamTitle) + "_" + ts
        val prefixed = if (noLogo) base else "NERD_$base"
        var f = File(dir, "$prefixed.$ext")
        var idx = 1
        // If X.mp3 exists, X_1.mp3 is tried, then X_2.mp3, and so on.
        while (f.exists()) {
            f = File(dir, "${prefixed}_$idx.$ext")
            idx++
        }
        return f
    }

    private fun safeName(raw: String): String {
        // Characters that are reserved in file names become underscores, whitespace runs collapse
        // to one space, and the result is cut to 80 characters.
        val cleaned = raw.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .replace(Regex("\\s+"), " ").trim().take(80)
        return cleaned.ifBlank { "radio" }
    }

    private fun parseMetaInt(conn: HttpURLConnection): Int {
        // The three spellings are tried first, then every header is scanned case-insensitively.
        // The first positive value wins, and 0 means the stream carries no metadata.
        val keys = listOf("icy-metaint", "Icy-MetaInt", "ICY-METAINT")
        for (k in keys) {
            conn.getHeaderField(k)?.trim()?.toIntOrNull()?.let { if (it > 0) return it }
        }
        for ((k, v) in conn.headerFields) {
            if (k.equals("icy-metaint", ignoreCase = true)) {
                val i = v?.firstOrNull()?.trim()?.toIntOrNull() ?: 0
                if (i > 0) return i
            }
        }
        return 0
    }

    private fun guessExt(contentType: String?): String {
        // A null content type becomes empty and so falls back to mp3; "audio/aacp" gives aac.
        val ct = contentType.orEmpty().lowercase(Locale.US)
        return when {
            ct.contains("aac") || ct.contains("mp4a") -> "aac"
            ct.contains("ogg") || ct.contains("opus") -> "ogg"
            else -> "mp3"
        }
    }

    private fun extractStreamTitle(meta: String): String? {
        // The single-quoted form is tried first. For example, "StreamTitle='A - B';" yields "A -
        // B", while a title that is empty after trimming yields null.
        val m = Regex("StreamTitle='([^']*)'", RegexOption.IGNORE_CASE).find(meta)
            ?: Regex("StreamTitle=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(meta)
        val raw = m?.groupValues?.getOrNull(1)?.trim() ?: return null
        return raw.takeIf { it.isNotEmpty() }
    }

    private fun looksLikeArtistTitle(title: String): Boolean {
        val t = title.trim()
        if (t.length < 3) return false
        val dash = t.indexOf(" - ")
        // " - " must have text on both sides. For "Artist - Song", dash is 6 and the length is 13;
        // 6 < 10, so the title passes. "News" has no dash and fails.
        if (dash <= 0 || dash >= t.length - 3) return false
        val artist = t.substring(0, dash).trim()
        val name = t.substring(dash + 3).trim()
        return artist.isNotEmpty() && name.isNotEmpty()
    }
}
