/*
 * Downloads an APK from the input URL into the cache directory on the IO dispatcher, reporting
 * whole-percent progress as it goes. The file is named after the input bundle. A non-200 response
 * fails the work, while an I/O error asks WorkManager to retry. Success returns the saved file's
 * absolute path.
 */
package com.veldarix.honkrstore.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InstallWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val apk = File(applicationContext.cacheDir, "${inputData.getString("input_bundle")}.apk")
        try {
            val conn = URL(inputData.getString("input_url")).openConnection() as HttpURLConnection
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext Result.failure()
            val total = conn.contentLengthLong
            var done = 0L
            var percent = -1
            conn.inputStream.use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var n = input.read(buffer)
                    while (n >= 0) {
                        output.write(buffer, 0, n)
                        done += n
                        // With unknown length (contentLengthLong is -1) progress stays 0; for
                        // example, 4096 of 8192 bytes gives 50.
                        val now = if (total > 0) (done * 100 / total).toInt() else 0
                        // Progress is published only when the percentage changes, not once per
                        // buffer.
                        if (now != percent) setProgress(workDataOf("progress" to now.also { percent = it }))
                        n = input.read(buffer)
                    }
                }
            }
            Result.success(workDataOf("output_apk_path" to apk.absolutePath))
        } catch (e: IOException) {
            Result.retry()
        }
    }
}
