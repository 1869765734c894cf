/*
 * Five states a download can be in: queued, downloading, paused, completed, failed.
 */
package com.telnefen.vpnpro

enum class DownloadStatus { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED }
