/*
 * Models a download's lifecycle as a closed set of states, so a `when` over them covers every
 * case.
 */
package com.veldarix.honkrstore.models

sealed class DownloadStatus {
    object Idle : DownloadStatus()
    data class Queued(val workId: String) : DownloadStatus()
    data class Downloading(val progress: Int) : DownloadStatus()
    data class Completed(val apkPath: String) : DownloadStatus()
    data class Failed(val reason: String?) : DownloadStatus()
}
