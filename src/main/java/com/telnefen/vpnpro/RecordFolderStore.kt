/*
 * Keeps one user-chosen document tree for recordings in private preferences, together with a
 * persistable read/write grant on it. setTree and reset release any previous grant before storing
 * or clearing the URI. usableTree returns the folder only when a write grant still matches the
 * stored URI and the folder can be written. label and lostPermission build on this check to show a
 * folder name or to detect a stored folder that no longer has access.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/** Stores the user-selected folder for recordings. */
object RecordFolderStore {
    private const val PREF = "nerd_v_record_folder_v1"
    private const val KEY = "tree"
    private const val FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    fun setTree(ctx: Context, uri: Uri) {
        val cr = ctx.contentResolver
        // The old grant is released first so that switching folders doesn't leave unused persisted
        // grants; failures there are ignored.
        savedUri(ctx)?.let {
            try { cr.releasePersistableUriPermission(it, FLAGS) } catch (_: Exception) {}
        }
        // Taking the grant comes before saving, so if it throws, the previous URI stays stored.
        cr.takePersistableUriPermission(uri, FLAGS)
        prefs(ctx).edit().putString(KEY, uri.toString()).apply()
    }

    fun reset(ctx: Context) {
        savedUri(ctx)?.let {
            try { ctx.contentResolver.releasePersistableUriPermission(it, FLAGS) } catch (_: Exception) {}
        }
        prefs(ctx).edit().remove(KEY).apply()
    }

    fun usableTree(ctx: Context): DocumentFile? {
        val uri = savedUri(ctx) ?: return null
        // Only grants that include write access and point to the same tree count.
        val granted = ctx.contentResolver.persistedUriPermissions.any {
            it.isWritePermission && sameTree(it.uri, uri)
        }
        if (!granted) return null
        return DocumentFile.fromTreeUri(ctx, uri)?.takeIf { it.canWrite() }
    }

    fun label(ctx: Context): String {
        // Prefers the live folder name; when access is missing it falls back to the last segment
        // of the stored URI, so a segment like primary:Music/Rec gives Rec.
        usableTree(ctx)?.name?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val raw = prefs(ctx).getString(KEY, "")?.trim().orEmpty()
        if (raw.isBlank()) return "Music/NERD_V/Recordings"
        val uri = Uri.parse(raw)
        return Uri.decode(uri.lastPathSegment?.substringAfter(':')?.substringAfterLast('/'))
            ?.trim()
            .orEmpty()
            .ifBlank { "Music/NERD_V/Recordings" }
    }

    fun lostPermission(ctx: Context): Boolean {
        val raw = prefs(ctx).getString(KEY, "")?.trim().orEmpty()
        // True only when a folder was stored but is no longer writable or granted.
        return raw.isNotBlank() && usableTree(ctx) == null
    }

    private fun savedUri(ctx: Context): Uri? {
        val raw = prefs(ctx).getString(KEY, "")?.trim().orEmpty()
        return raw.takeIf { it.isNotBlank() }?.let(Uri::parse)
    }

    private fun sameTree(a: Uri, b: Uri) = a == b || a.toString() == b.toString()
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
