/*
 * Scans a fixed set of shared-storage folders for media files and shows them in a dialog whose
 * rows open the player. scan gathers root folders, removes duplicate roots, and walks each one
 * into shared audio and video lists plus a seen-path set. It then sorts each list by lowercase
 * name and caps it at 200. show runs scan on a worker thread and builds the views back on the UI
 * thread. Each row starts UniversalPlayerActivity with a file URI.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

object MediaScanHub {
    /**
     * Matched against the lowercased file extension; a file whose extension is in neither set is
     * skipped.
     */
    private val AUDIO_EXT = setOf("mp3", "m4a", "aac", "ogg", "flac", "wav", "wma", "opus")
    private val VIDEO_EXT = setOf("mp4", "mkv", "webm", "avi", "mov", "3gp")

    fun scan(): Pair<List<ScannedMedia>, List<ScannedMedia>> {
        val audio = mutableListOf<ScannedMedia>()
        val video = mutableListOf<ScannedMedia>()
        val roots = mutableListOf<File>()
        // When this is null, only the public directories added below become roots.
        val ext = Environment.getExternalStorageDirectory()
        if (ext != null) {
            for (n in listOf("Music", "Download", "Downloads", "Movies", "DCIM")) {
                roots.add(File(ext, n))
            }
        }
        // These public directories may resolve to the same paths as the folders above, so
        // duplicates are removed by absolute path before walking.
        @Suppress("DEPRECATION")
        try {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)?.let { roots.add(it) }
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)?.let { roots.add(it) }
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)?.let { roots.add(it) }
        } catch (_: Exception) {}

        // Shared across every root's walk, so each absolute path is recorded at most once.
        val seen = HashSet<String>()
        for (root in roots.distinctBy { it.absolutePath }) {
            walk(root, 0, audio, video, seen)
        }
        audio.sortBy { it.name.lowercase() }
        video.sortBy { it.name.lowercase() }
        // Sorting before take keeps the alphabetically first entries, so 350 audio files yield
        // only the first 200 by lowercase name.
        return Pair(audio.take(200), video.take(200))
    }

    private fun walk(
        dir: File,
        depth: Int,
        audio: MutableList<ScannedMedia>,
        video: MutableList<ScannedMedia>,
        seen: MutableSet<String>,
    ) {
        // A root has depth 0 and each subfolder adds 1, so files in root/a/b/c are listed but
        // root/a/b/c/d is never opened.
        if (depth > 3 || !dir.exists() || !dir.isDirectory) return
        // listFiles gives null for an unreadable folder, and a thrown exception is also mapped to
        // null, so either case quietly ends this branch.
        val files = try {
            dir.listFiles()
        } catch (_: Exception) {
            null
        } ?: return
        for (f in files) {
            if (f.isDirectory) {
                walk(f, depth + 1, audio, video, seen)
            } else {
                val ext = f.extension.lowercase()
                val key = f.absolutePath
                // The path is added before the extension check, so non-media paths also enter the
                // set.
                if (!seen.add(key)) continue
                when {
                    ext in AUDIO_EXT -> audio.add(ScannedMedia(f.name, key, false))
                    ext in VIDEO_EXT -> video.add(ScannedMedia(f.name, key, true))
                }
            }
        }
    }

    fun show(act: Activity) {
        val isEn = LanguageManager.isEnglish(act)
        // Filesystem scanning stays off the UI thread, and any exception from it becomes two empty
        // lists.
        Thread {
        val res = try {
            scan()
        } catch (_: Exception) {
            Pair(emptyList<ScannedMedia>(), emptyList<ScannedMedia>())
        }
        act.runOnUiThread {
        // The scan may finish after the activity has started closing, and no dialog is built in
        // that case.
        if (act.isFinishing) return@runOnUiThread
        val audio = res.first
        val video = res.second
        val root = ScrollView(act)
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0B1622.toInt())
            setPadding(36, 28, 36, 36)
        }
        root.addView(box)

        val title = TextView(act).apply {
            text = if (isEn) "Device media scan" else "اسکن مدیای دستگاه"
            setTextColor(0xFFFFD700.toInt())
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        box.addView(title)

        val audH = TextView(act).apply {
            text = if (isEn) "Audio (${audio.size})" else "صوتی (${audio.size})"
            setTextColor(0xFF00FF88.toInt())
            textSize = 15f
            setPadding(0, 16, 0, 8)
        }
        box.addView(audH)
        // Only 80 rows are drawn, while the header shows the full count of up to 200.
        for (a in audio.take(80)) {
            box.addView(row(act, a, isEn))
        }

        val vidH = TextView(act).apply {
            text = if (isEn) "Video (${video.size})" else "ویدیو (${video.size})"
            setTextColor(0xFF42A5F5.toInt())
            textSize = 15f
            setPadding(0, 20, 0, 8)
        }
        box.addView(vidH)
        for (v in video.take(80)) {
            box.addView(row(act, v, isEn))
        }

        // Shown only when both lists are empty, which includes the case where storage cannot be
        // read.
        if (audio.isEmpty() && video.isEmpty()) {
            box.addView(TextView(act).apply {
                text = if (isEn) "Nothing found (need storage permission)." else "چیزی پیدا نشد (اجازه حافظه لازم است)."
                setTextColor(0xFFFFAB91.toInt())
            })
        }

        // A null listener on the positive button means it only dismisses the dialog.
        AlertDialog.Builder(act)
            .setView(root)
            .setPositiveButton(if (isEn) "Close" else "بستن", null)
            .show()
        }
        }.start()
    }

    private fun row(act: Activity, m: ScannedMedia, isEn: Boolean): TextView {
        return TextView(act).apply {
            text = "• ${m.name}"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 13f
            setPadding(0, 10, 0, 10)
            setOnClickListener {
                try {
                    act.startActivity(Intent(act, UniversalPlayerActivity::class.java).apply {
                        putExtra("url", Uri.fromFile(File(m.path)).toString())
                        putExtra("title", m.name)
                    })
                } catch (_: Exception) {
                    Toast.makeText(act, m.path, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
