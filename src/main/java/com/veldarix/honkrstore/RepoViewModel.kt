/*
 * Downloads app packages through a WorkManager job keyed by bundle id, tracks each job's progress,
 * hands finished files to the system installer and removes cached package files. enqueueDownload
 * starts or reuses the unique job and observes its WorkInfo, translating every state change into a
 * DownloadStatus. All status changes go through updateState into one map exposed as a StateFlow,
 * so the UI reads every bundle's status from a single place. promptInstall takes the path reported
 * in a Completed status, and onPackageInstalled and cleanupOldApks delete package files from the
 * cache directory.
 */
package com.veldarix.honkrstore

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.veldarix.honkrstore.models.DownloadState
import com.veldarix.honkrstore.models.DownloadStatus
import com.veldarix.honkrstore.worker.InstallWorker
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RepoViewModel(app: Application) : AndroidViewModel(app) {
    private val workManager = WorkManager.getInstance(app)
    private val _downloads = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    val downloads: StateFlow<Map<String, DownloadState>> = _downloads

    /**
     * Builds a new map instead of mutating the current one, because the StateFlow only emits when
     * a different value is assigned; each bundle id holds exactly one entry and the last write
     * wins.
     */
    private fun updateState(bundleId: String, status: DownloadStatus) {
        val map = _downloads.value.toMutableMap()
        map[bundleId] = DownloadState(bundleId, status)
        _downloads.value = map
    }

    fun enqueueDownload(bundleId: String, url: String) {
        viewModelScope.launch {
            // Reuse the existing unique work if it is still pending or running
            val infos = withContext(Dispatchers.IO) { workManager.getWorkInfosForUniqueWork(bundleId).get() }
            // Unique work is named by the bundle id, so a second tap for the same bundle while a
            // job is pending or running reuses that job's id instead of starting another.
            val alreadyQueued = infos.any { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }
            val existing = if (alreadyQueued) infos.firstOrNull() else null

            val data = workDataOf("input_url" to url, "input_bundle" to bundleId)

            // The request is always built but only enqueued when no pending job exists; the
            // exponential backoff starting at 10 seconds applies only when the worker asks for a
            // retry.
            val req = OneTimeWorkRequestBuilder<InstallWorker>()
                .setInputData(data)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10,
                    TimeUnit.SECONDS
                )
                .addTag("download_$bundleId")
                .build()

            if (existing == null) workManager.enqueueUniqueWork(
                bundleId,
                ExistingWorkPolicy.KEEP,
                req
            )

            // Whichever id is used here is the one observed below, so the status always follows
            // the live job.
            val workId = existing?.id ?: req.id
            updateState(bundleId, DownloadStatus.Queued(workId.toString()))

            val liveData = workManager.getWorkInfoByIdLiveData(workId)

            val observer = Observer<WorkInfo> { info ->
                when (info.state) {
                    WorkInfo.State.ENQUEUED ->
                        updateState(bundleId, DownloadStatus.Queued(workId.toString()))

                    WorkInfo.State.RUNNING -> {
                        // Reads 0 until the worker has published a progress value.
                        val prog = info.progress.getInt("progress", 0)
                        updateState(bundleId, DownloadStatus.Downloading(prog))
                    }

                    WorkInfo.State.SUCCEEDED -> {
                        val apkPath = info.outputData.getString("output_apk_path")
                        // A successful run that reports no usable path is still recorded as
                        // Failed, so the UI never sees a Completed status without a file.
                        if (!apkPath.isNullOrBlank())
                            updateState(bundleId, DownloadStatus.Completed(apkPath))
                        else
                            updateState(bundleId, DownloadStatus.Failed("no apk path"))
                    }

                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED ->
                        updateState(bundleId, DownloadStatus.Failed("worker failed"))

                    else -> {}
                }
            }
            liveData.observeForever(observer)
            // observeForever has no lifecycle owner, so the observer is removed only when the
            // ViewModel is cleared.
            addCloseable { liveData.removeObserver(observer) }
        }
    }

    fun promptInstall(activity: ComponentActivity, bundleId: String, apkPath: String) {
        val f = File(apkPath)

        if (!f.exists()) {
            updateState(bundleId, DownloadStatus.Failed("file missing"))
            return
        }

        // The authority must match a FileProvider declared as "<package>.provider"; getUriForFile
        // throws if the file lies outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.provider",
            f
        )

        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            // Without this grant the installer could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        activity.startActivity(intent)
    }

    fun onPackageInstalled(bundleId: String) {
        // Deletes only the file named after the bundle in the cache directory, whatever path was
        // passed to promptInstall.
        val f = File(getApplication<Application>().cacheDir, "$bundleId.apk")

        if (f.exists()) {
            f.delete()
        }

        updateState(bundleId, DownloadStatus.Idle)
    }

    fun cleanupOldApks(days: Long = 3) {
        viewModelScope.launch {
            val dir = getApplication<Application>().cacheDir
            val now = System.currentTimeMillis()

            dir.listFiles()?.forEach { f ->
                if (f.name.endsWith(".apk")) {
                    // toDays truncates, so a file modified 80 hours ago gives 3 and is deleted
                    // with the default of 3 days, while one modified 71 hours ago gives 2 and is
                    // kept.
                    val diff = TimeUnit.MILLISECONDS.toDays(now - f.lastModified())

                    if (diff >= days)
                        f.delete()
                }
            }
        }
    }
}
