/*
 * Removes a download task from DownloadManagerEngine by its id, as a function value.
 */
package com.telnefen.vpnpro

object DownloadTaskRemover : (DownloadTask) -> Unit {
    override fun invoke(task: DownloadTask) { DownloadManagerEngine.removeTask(task.id) }
}
