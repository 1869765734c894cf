/*
 * Opens the system folder picker so the user can choose a download directory. It asks for read,
 * write and persistable grants, and MainActivity receives the chosen tree under
 * REQ_PICK_DOWNLOAD_DIR.
 */
package com.telnefen.vpnpro

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

class DownloadDirPicker(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val it = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
        )
        // If DownloadPathStore.defaultDownloadsDir throws, the initial-location hint is left off
        // and the picker still opens at its own default.
        try {
            DownloadPathStore.defaultDownloadsDir()
            it.putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload"),
            )
        } catch (e: Exception) {
        }
        activity.startActivityForResult(it, activity.REQ_PICK_DOWNLOAD_DIR)
    }
}
