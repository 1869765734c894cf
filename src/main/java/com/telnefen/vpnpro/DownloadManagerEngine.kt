/*
 * Keeps one process-wide list of download tasks, streams each task's HTTP response into a file on
 * its own thread, and posts snapshots of the list to listeners on the main thread. attach loads
 * the JSON history and adds files found on disk, enqueue puts a QUEUED task at the top, and
 * startDownload or startQueue spawn workers that run runDownloadPipeline, which calls downloadOnce
 * and may retry once with a fresh URL. Pausing works through a per-task AtomicBoolean that the
 * read loop checks, with activeWorkers and pauseSignals keyed by task id. The taskList monitor
 * guards list changes and the history write, which happens on every notifyListeners call, so
 * history is only saved once attach has set historyFile.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object DownloadManagerEngine {
    /**
     * Newest enqueued tasks sit first because enqueue inserts at index 0; every filter, copy or
     * iteration is done inside synchronized(taskList).
     */
    private val taskList = Collections.synchronizedList(mutableListOf<DownloadTask>())
    /**
     * Keyed by task id; the worker removes entries with the two-argument remove, so it only drops
     * the entry it registered itself.
     */
    private val activeWorkers = ConcurrentHashMap<String, Thread>()
    /**
     * One flag per run, created in startDownload; setting it makes that run's read loop stop after
     * the current chunk.
     */
    private val pauseSignals = ConcurrentHashMap<String, AtomicBoolean>()
    private val executor = Executors.newFixedThreadPool(6)

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guarded by its own monitor rather than taskList's, and copied before the callbacks run.
     */
    private val listeners = mutableListOf<(List<DownloadTask>) -> Unit>()
    private var historyFile: File? = null
    /**
     * Read and set inside the taskList lock, so the history load and disk scan run at most once
     * per process.
     */
    @Volatile private var attached = false

    /**
     * The notify at the end posts the current list, so a new listener gets data without waiting
     * for the next change.
     */
    fun addListener(l: (List<DownloadTask>) -> Unit) { synchronized(listeners) { listeners.add(l) }; notifyListeners() }
    fun removeListener(l: (List<DownloadTask>) -> Unit) { synchronized(listeners) { listeners.remove(l) } }

    private fun notifyListeners() {
        // The snapshot and the history write happen under the same lock, so the saved file matches
        // what listeners receive.
        val snapshot = synchronized(taskList) { persistLocked(); taskList.toList() }
        mainHandler.post {
            val copy = synchronized(listeners) { listeners.toList() }
            // A listener that throws is skipped so the others still receive the snapshot.
            copy.forEach { try { it(snapshot) } catch (e: Exception) {} }
        }
    }

    fun getTasks(): List<DownloadTask> = synchronized(taskList) { taskList.toList() }

    /**
     * Loads the persisted download history once and recovers files found in the
     * download folders, so finished downloads survive an app restart.
     */
    fun attach(ctx: Context) {
        val app = ctx.applicationContext
        synchronized(taskList) {
            if (!attached) {
                attached = true
                historyFile = File(app.filesDir, "dl_history_v1.json")
                // History is loaded before the disk scan so the scan's known-path set already
                // holds history entries and does not add them twice.
                loadLocked()
                recoverFromMusicDir(app)
            }
        }
        notifyListeners()
    }

    /**
     * Callers must hold the taskList lock. The whole list is rewritten each time, and any error is
     * silently ignored.
     */
    private fun persistLocked() {
        val f = historyFile ?: return
        try {
            val arr = JSONArray()
            for (t in taskList) {
                arr.put(JSONObject()
                    .put("id", t.id).put("title", t.title).put("artist", t.artist)
                    .put("fileName", t.fileName).put("downloadUrl", t.downloadUrl)
                    .put("quality", t.quality).put("sourceLabel", t.sourceLabel)
                    .put("totalBytes", t.totalBytes).put("downloadedBytes", t.downloadedBytes)
                    .put("status", t.status.name).put("speedText", t.speedText)
                    .put("progressPercent", t.progressPercent).put("isVipTurbo", t.isVipTurbo)
                    .put("filePath", t.filePath).put("videoId", t.videoId))
            }
            f.writeText(arr.toString())
        } catch (e: Exception) {}
    }

    private fun loadLocked() {
        val f = historyFile ?: return
        if (!f.exists()) return
        try {
            val arr = JSONArray(f.readText())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val filePath = o.optString("filePath")
                // A missing or unknown status name is read as COMPLETED and then checked against
                // the file like any completed entry.
                val st = try {
                    DownloadStatus.valueOf(o.optString("status", "COMPLETED"))
                } catch (e: Exception) {
                    DownloadStatus.COMPLETED
                }
                // Example: an entry saved as COMPLETED whose file was deleted becomes FAILED; one
                // saved as DOWNLOADING becomes PAUSED, since no worker exists right after loading.
                val reallyDone = st == DownloadStatus.COMPLETED && filePath.isNotBlank() && File(filePath).exists()
                val finalStatus = when {
                    st == DownloadStatus.COMPLETED && !reallyDone -> DownloadStatus.FAILED
                    st == DownloadStatus.DOWNLOADING -> DownloadStatus.PAUSED
                    else -> st
                }
                taskList.add(DownloadTask(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    artist = o.optString("artist"),
                    fileName = o.optString("fileName"),
                    downloadUrl = o.optString("downloadUrl"),
                    quality = o.optString("quality"),
                    sourceLabel = o.optString("sourceLabel"),
                    totalBytes = o.optLong("totalBytes"),
                    downloadedBytes = o.optLong("downloadedBytes"),
                    status = finalStatus,
                    speedText = if (finalStatus == DownloadStatus.COMPLETED) "DONE ✓" else o.optString("speedText"),
                    progressPercent = o.optInt("progressPercent"),
                    isVipTurbo = o.optBoolean("isVipTurbo"),
                    filePath = filePath,
                    videoId = o.optString("videoId")))
            }
        } catch (e: Exception) {}
    }

    /** Re-adds files found in the download folders that are missing from history. */
    private fun recoverFromMusicDir(ctx: Context) {
        // linkedSetOf drops duplicate folders while keeping their order, and filterNotNull drops
        // the app folders getExternalFilesDir could not give.
        val dirs = linkedSetOf(DownloadPathStore.resolveDir(ctx), DownloadPathStore.defaultDownloadsDir(), ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC))
            .filterNotNull()
        // Holds absolute paths; each file added is also put here, so the same path is never added
        // twice.
        val known = taskList.map { it.filePath }.toHashSet()
        for (dir in dirs) {
            if (!dir.exists()) continue
            val files = dir.listFiles() ?: continue
            for (f in files) {
                if (!f.isFile) continue
                if (f.absolutePath in known) continue
                known.add(f.absolutePath)
                // The id depends only on the file name, not on the folder it was found in.
                val id = "hist_" + f.name.hashCode()
                val title = f.nameWithoutExtension
                // The quality label is guessed from the extension alone: .mp4 gives "1080p MP4",
                // anything else "MP3".
                val quality = if (f.name.endsWith(".mp4", true)) "1080p MP4" else "MP3"
                taskList.add(DownloadTask(
                    id = id, title = title, artist = "History", fileName = f.name,
                    downloadUrl = "", quality = quality, sourceLabel = "Disk",
                    totalBytes = f.length(), downloadedBytes = f.length(),
                    status = DownloadStatus.COMPLETED, speedText = "DONE ✓", progressPercent = 100,
                    filePath = f.absolutePath))
            }
        }
    }

    fun enqueue(ctx: Context, media: MediaItem, quality: String, url: String, videoId: String = ""): DownloadTask {
        // Lowercasing lets "mime=audio%2Fwebm" match the lowercase patterns below.
        val u = url.lowercase()
        // The quality label wins over the URL: "720p" gives mp4 for any URL; otherwise the mime or
        // host hints pick m4a or webm, with mp3 as the fallback.
        val ext = when {
            quality.contains("MP4") || quality.contains("1080") || quality.contains("720") -> "mp4"
            u.contains("mime=audio%2fmp4") || u.contains("mime=audio/mp4") ||
              (u.contains("googlevideo") && u.contains("mp4")) -> "m4a"
            u.contains("mime=audio%2fwebm") || u.contains("mime=audio/webm") -> "webm"
            u.contains(".m4a") -> "m4a"
            else -> "mp3"
        }
        // Example: title "Café/Mix" with quality "320 kbps" gives "Caf__Mix_320_kbps.mp3". The
        // same title and quality give the same path, and runDownloadPipeline resumes from that
        // file's existing length.
        val safeTitle = media.title.replace(Regex("[^a-zA-Z0-9._ -]"), "_").take(30)
        val fileName = "${safeTitle}_${quality.replace(" ", "_")}.$ext"
        // The folder picked in the Downloads tab, else the phone's Downloads (DownloadPathStore).
        val musicDir = DownloadPathStore.resolveDir(ctx)
        val targetFile = File(musicDir, fileName)
        val flavorIsVip = LicenseStore.isVip(ctx)
        val vidId = if (videoId.isNotBlank()) videoId else media.youtubeVideoId

        val newTask = DownloadTask(
            id = "dl_" + System.currentTimeMillis() + "_" + (100..999).random(),
            title = media.title, artist = media.artist, fileName = fileName,
            downloadUrl = url, quality = quality, sourceLabel = media.platformTitle,
            status = DownloadStatus.QUEUED, isVipTurbo = flavorIsVip,
            filePath = targetFile.absolutePath, videoId = vidId
        )
        synchronized(taskList) { taskList.add(0, newTask) }
        notifyListeners()
        return newTask
    }

    fun startQueue(ctx: Context) {
        // The VIP state is read once and used for every task started here.
        val flavorIsVip = LicenseStore.isVip(ctx)
        // Both QUEUED and PAUSED tasks are started. The list is copied first, so startDownload can
        // take the lock again.
        val queued = synchronized(taskList) {
            taskList.filter { it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.PAUSED }
        }
        queued.forEach { startDownload(ctx, it.id, flavorIsVip) }
    }

    fun startDownload(ctx: Context, taskId: String, isVipOverride: Boolean? = null) {
        val task = synchronized(taskList) { taskList.firstOrNull { it.id == taskId } } ?: return
        // This stops a second worker for a task that is already running.
        if (task.status == DownloadStatus.DOWNLOADING) return

        val flavorIsVip = isVipOverride ?: LicenseStore.isVip(ctx)
        task.isVipTurbo = flavorIsVip
        task.status = DownloadStatus.DOWNLOADING
        notifyListeners()

        // A fresh flag per run; the worker's two-argument removes compare against this exact
        // instance.
        val pauseFlag = AtomicBoolean(false)
        pauseSignals[taskId] = pauseFlag

        // Each run gets its own named thread, and the application context is passed so no activity
        // is held.
        val worker = Thread({
            runDownloadPipeline(ctx.applicationContext, task, pauseFlag, flavorIsVip)
        }, "dl-worker-$taskId")
        activeWorkers[taskId] = worker
        worker.start()
    }

    fun pauseDownload(taskId: String) {
        // The worker sees the flag at the top of its next read, closes the file and leaves the
        // task PAUSED; the status is also set here so the UI changes at once.
        pauseSignals[taskId]?.set(true)
        val task = synchronized(taskList) { taskList.firstOrNull { it.id == taskId } }
        if (task != null) {
            task.status = DownloadStatus.PAUSED
            task.speedText = "PAUSED"
            notifyListeners()
        }
        // Only the worker entry is dropped here; the pause flag entry stays until the worker
        // removes it.
        activeWorkers.remove(taskId)
    }

    fun removeTask(taskId: String) {
        // The worker is told to stop before the entry goes; the partial file on disk is left in
        // place.
        pauseDownload(taskId)
        synchronized(taskList) { taskList.removeAll { it.id == taskId } }
        notifyListeners()
    }

    /** Remove finished/failed entries from history; keeps active downloads. */
    fun clearHistory() {
        val ids = synchronized(taskList) {
            taskList.filter { it.status == DownloadStatus.COMPLETED || it.status == DownloadStatus.FAILED }.map { it.id }
        }
        // Finished and failed tasks normally have no worker, so this mostly just marks them PAUSED
        // before they are removed.
        ids.forEach { pauseDownload(it) }
        synchronized(taskList) {
            taskList.removeAll { it.id in ids }
            persistLocked()
        }
        notifyListeners()
    }

    fun clearAllTasks() {
        val ids = synchronized(taskList) { taskList.map { it.id } }
        // Active downloads are cleared too, each one signalled to stop first.
        ids.forEach { pauseDownload(it) }
        synchronized(taskList) { taskList.clear(); persistLocked() }
        notifyListeners()
    }

    private fun runDownloadPipeline(ctx: Context, task: DownloadTask, pauseFlag: AtomicBoolean, isVip: Boolean) {
        val file = File(task.filePath)
        // An existing file's length is the resume offset, so a paused download continues where it
        // stopped.
        var currentBytes = if (file.exists()) file.length() else 0L
        var didRetry = false

        while (true) {
          try {
            downloadOnce(task, file, currentBytes, pauseFlag, isVip)
            return // success
          } catch (e: Exception) {
            val msg = e.message ?: ""
            // downloadOnce reports bad status codes as "HTTP <code>", so a 403, 404 or 410 counts
            // as an expired URL.
            val expired = msg.contains("403") || msg.contains("HTTP 403") ||
                          msg.contains("HTTP 404") || msg.contains("HTTP 410")
            // The refresh is tried at most once per pipeline run, and only when videoId has
            // exactly 11 characters.
            if (expired && !didRetry && task.videoId.length == 11) {
                // The stream URL looks expired — resolve a fresh direct URL and retry once.
                didRetry = true
                val fresh = try {
                    // Any failure to resolve gives null, which skips the retry and marks the task
                    // FAILED.
                    PlayResolveEngine.streamsForVideoId(task.videoId)?.audioUrl
                        ?.takeIf { PlayResolveEngine.isFullDirectAudio(it) }
                } catch (e1: Exception) {
                    null
                }
                if (!fresh.isNullOrBlank()) {
                    task.downloadUrl = fresh
                    // restart from scratch with the new url
                    currentBytes = 0L
                    try { if (file.exists()) file.delete() } catch (e1: Exception) {}
                    // downloadOnce's finally has already removed this run's entries, so they are
                    // registered again for the retry, unless something else took those ids
                    // meanwhile.
                    pauseSignals.putIfAbsent(task.id, pauseFlag)
                    activeWorkers.putIfAbsent(task.id, Thread.currentThread())
                    continue
                }
            }
            // A failure after a pause keeps the PAUSED status that the pause already set.
            if (!pauseFlag.get()) { task.status = DownloadStatus.FAILED; task.speedText = "FAILED" }
            break
          }
        }

        // Same cleanup as in downloadOnce, repeated so the path that breaks out of the loop also
        // clears the maps.
        activeWorkers.remove(task.id, Thread.currentThread())
        pauseSignals.remove(task.id, pauseFlag)
        notifyListeners()
    }

    private fun downloadOnce(task: DownloadTask, file: File, startBytes: Long, pauseFlag: AtomicBoolean, isVip: Boolean) {
        try {
            var currentBytes = startBytes
            // HEAD is skipped for googlevideo URLs; they are fetched with GET directly.
            val isYt = task.downloadUrl.contains("googlevideo", true) || task.downloadUrl.contains("videoplayback", true)
            val url = URL(task.downloadUrl)
            // Any HEAD failure, or a missing length, gives -1.
            val totalFile = if (isYt) -1L else try {
                val head = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"
                    connectTimeout = 5000
                    readTimeout = 5000
                    applyDownloadHeaders(this, task.downloadUrl)
                }
                head.contentLengthLong.also { head.disconnect() }
            } catch (e: Exception) {
                -1L
            }

            // Example: a HEAD length of 5,000,000 is used as is; a YouTube URL gets 0 (unknown),
            // and a non-YouTube URL with no length gets the fixed fallback.
            val resolvedTotal = if (totalFile > 0) totalFile else if (isYt) 0L else 12_582_912L
            task.totalBytes = resolvedTotal
            task.downloadedBytes = currentBytes

            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                instanceFollowRedirects = true
                applyDownloadHeaders(this, task.downloadUrl)
                // Example: 4,000,000 of 10,000,000 bytes on disk sends "bytes=4000000-". With an
                // unknown total of 0, as for YouTube, no Range is sent and the file is rewritten
                // from the start.
                if (currentBytes > 0L && resolvedTotal > 0 && currentBytes < resolvedTotal) {
                    setRequestProperty("Range", "bytes=$currentBytes-")
                }
            }

            // The message format here is what runDownloadPipeline scans for 403, 404 and 410.
            if (conn.responseCode !in 200..206) throw IOException("HTTP ${conn.responseCode}")

            val ins = conn.inputStream
            val raf = RandomAccessFile(file, "rw")
            // A whole answer (200, no Range honoured) is written from byte 0, never appended.
            if (conn.responseCode != 206) { currentBytes = 0L; raf.setLength(0L) }
            // On a 206 answer, writing continues at the resume offset.
            if (currentBytes > 0L) raf.seek(currentBytes)

            // VIP runs read 64 KiB per chunk, others 16 KiB.
            val buf = ByteArray(if (isVip) 65536 else 16384)
            var lastTick = System.currentTimeMillis()
            var windowBytes = 0L

            while (!pauseFlag.get()) {
                val n = ins.read(buf)
                if (n <= 0) break
                raf.write(buf, 0, n)
                currentBytes += n
                windowBytes += n
                task.downloadedBytes = currentBytes

                val now = System.currentTimeMillis()
                // Speed and progress are updated at most about every 400 ms, so listeners and the
                // history file are not rewritten on each chunk.
                if (now - lastTick >= 400) {
                    val kbps = (windowBytes * 1000.0 / (now - lastTick).coerceAtLeast(1)).toInt()
                    task.speedText = "${kbps} KB/s"

                    if (task.totalBytes > 0) {
                        // Example: 6,000,000 of 12,000,000 bytes gives 50; the value is capped at
                        // 99, so 100 only comes from the completion branch below.
                        task.progressPercent = ((currentBytes * 100L) / task.totalBytes).toInt().coerceIn(0, 99)
                    } else if (currentBytes > 0) {
                        // With an unknown total, any data at all shows a fixed 50.
                        task.progressPercent = 50
                    }
                    notifyListeners()
                    lastTick = now
                    windowBytes = 0L
                }

                // The delay is applied after every chunk, so non-VIP speed is limited by both
                // chunk size and this sleep.
                if (!isVip) Thread.sleep(12) // throttle free tier
            }

            raf.close()
            ins.close()
            conn.disconnect()

            // The loop ends either on end of stream or on the pause flag; the flag decides which
            // status is kept.
            if (pauseFlag.get()) {
                task.status = DownloadStatus.PAUSED
                task.speedText = "PAUSED"
            } else {
                task.status = DownloadStatus.COMPLETED
                task.progressPercent = 100
                task.speedText = "DONE ✓"
            }
        } finally {
            // This runs on success, pause and failure alike, so the maps are cleared even when the
            // exception goes on to the retry loop. Only this run's own entries are removed.
            activeWorkers.remove(task.id, Thread.currentThread())
            pauseSignals.remove(task.id, pauseFlag)
            notifyListeners()
        }
    }

    // Browser-like headers, plus a per-host Referer/Origin for the known CDNs.
    private fun applyDownloadHeaders(conn: HttpURLConnection, urlStr: String) {
        // Every request, HEAD included, gets this User-Agent and Accept unless a branch below
        // replaces them.
        val ua = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        conn.setRequestProperty("User-Agent", ua)
        conn.setRequestProperty("Accept", "*/*")
        // Only the first matching branch applies, with case-insensitive matching; a URL containing
        // both "piped" and "googlevideo" gets only the piped Referer and keeps the browser UA.
        when {
            urlStr.contains("media-rj", true) || urlStr.contains("radiojavan", true) || urlStr.contains("rjassets", true) -> {
                conn.setRequestProperty("Referer", "https://www.radiojavan.com/")
                conn.setRequestProperty("Origin", "https://www.radiojavan.com")
            }
            urlStr.contains("piped", true) -> conn.setRequestProperty("Referer", "https://www.youtube.com/")
            urlStr.contains("googlevideo", true) || urlStr.contains("videoplayback", true) -> {
                // YouTube stream URLs get the Android VR client UA instead of the website UA.
                conn.setRequestProperty("User-Agent", "com.google.android.apps.youtube.vr.oculus/1.61.48 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip")
                conn.setRequestProperty("Referer", "https://www.youtube.com/")
            }
            urlStr.contains("muzrecord", true) -> conn.setRequestProperty("Referer", "https://new.muzrecord.com/")
            urlStr.contains("mp3.tj", true) -> conn.setRequestProperty("Referer", "https://mp3.tj/")
            urlStr.contains("mp3party", true) -> conn.setRequestProperty("Referer", "https://mp3party.net/")
            urlStr.contains("hitmo", true) -> conn.setRequestProperty("Referer", "https://rus.hitmotop.com/")
            urlStr.contains("cobalt", true) -> conn.setRequestProperty("Referer", "https://cobalt.tools/")
        }
    }
}
