/*
 * Remembers a user-chosen download folder in private shared preferences, as a file path, a
 * document tree URI or both, and resolves the folder that downloads should go to. rememberTree
 * takes a picked tree URI, keeps persistable access, and stores a mapped path when treeUriToFile
 * can derive one. resolveDir then tries the custom path, the tree, the public Downloads folder and
 * finally app storage.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

import java.io.File

object DownloadPathStore {
    private const val PREF = "nerd_v_download_path_v1"
    private const val KEY_PATH = "custom_path"
    private const val KEY_TREE = "tree_uri"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun customPath(ctx: Context): String = prefs(ctx).getString(KEY_PATH, "")?.trim().orEmpty()

    fun treeUri(ctx: Context): String = prefs(ctx).getString(KEY_TREE, "")?.trim().orEmpty()

    /**
     * A null or blank argument removes its key instead of storing it, and both edits are applied
     * together.
     */
    fun setCustomPath(ctx: Context, absolutePath: String?, treeUri: String? = null) {
        val ed = prefs(ctx).edit()
        if (absolutePath.isNullOrBlank()) ed.remove(KEY_PATH) else ed.putString(KEY_PATH, absolutePath)
        if (treeUri.isNullOrBlank()) ed.remove(KEY_TREE) else ed.putString(KEY_TREE, treeUri)
        ed.apply()
    }

    fun clearCustom(ctx: Context) {
        prefs(ctx).edit().remove(KEY_PATH).remove(KEY_TREE).apply()
    }

    /** Default: phone public Downloads folder. */
    @Suppress("DEPRECATION")
    fun defaultDownloadsDir(): File =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /** Effective download directory (custom path or default Downloads). */
    fun resolveDir(ctx: Context): File {
        // Each candidate is used only if it exists or can be created and is writable, so an
        // unusable custom choice silently falls through to the next one.
        val custom = customPath(ctx)
        if (custom.isNotBlank()) {
            val f = File(custom)
            if (f.exists() || f.mkdirs()) {
                if (f.canWrite()) return f
            }
        }
        val tree = treeUri(ctx)
        if (tree.isNotBlank()) {
            val uri = Uri.parse(tree)
            val asFile = treeUriToFile(uri)
            if (asFile != null && (asFile.exists() || asFile.mkdirs()) && asFile.canWrite()) {
                return asFile
            }
        }
        val pub = defaultDownloadsDir()
        if (!pub.exists()) pub.mkdirs()
        if (pub.canWrite()) return pub
        // Fallback: app-specific Downloads dir, or internal files dir
        return ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir
    }

    /**
     * This goes through resolveDir, so showing the path may create the chosen directory.
     */
    fun displayPath(ctx: Context): String =
        resolveDir(ctx).absolutePath

    /** Convert AOSP tree URI to a File path when possible (primary:Downloads/…). */
    fun treeUriToFile(uri: Uri): File? {
        if (uri.authority != "com.android.externalstorage.documents") return null
        val docId = try {
            DocumentsContract.getTreeDocumentId(uri)
        } catch (e: Exception) {
            return null
        }
        // A document id such as "primary:Download/Music" gives volume "primary" and relative path
        // "Download/Music", resolved under the primary external storage root. Any other volume
        // gives null.
        val parts = docId.split(":", limit = 2)
        if (parts.isEmpty()) return null
        val volume = parts[0]
        val rel = parts.getOrElse(1) { "" }
        if (volume != "primary") return null
        var base: File = Environment.getExternalStorageDirectory()
        if (rel.isNotBlank()) base = File(base, rel.replace("/", File.separator))
        return base
    }

    fun rememberTree(ctx: Context, uri: Uri): File? {
        try {
            ctx.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (_: Exception) {}
        val file = treeUriToFile(uri)
        if (file != null) {
            setCustomPath(ctx, file.absolutePath, uri.toString())
            if (!file.exists()) file.mkdirs()
            return file
        }
        // With no file mapping, only the tree URI is kept and the old path is cleared, so
        // resolveDir falls back to the public Downloads folder.
        setCustomPath(ctx, null, uri.toString())
        return null
    }
}
