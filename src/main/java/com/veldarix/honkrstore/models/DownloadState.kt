package com.veldarix.honkrstore.models

// Download status of a single app, keyed by its bundle identifier.
data class DownloadState(val bundleId: String, val status: DownloadStatus = DownloadStatus.Idle)
