/*
 * Builds a plain view-based screen where the user enters a bundle identifier and an APK URL, asks
 * the view model to download it, and shows the download status for the identifier currently typed.
 * Status comes from collecting the model's downloads flow, which also enables the install button
 * only for a completed download and binds it to that APK path. A package-added receiver reports
 * installs to the model; it is registered in onCreate and unregistered in onDestroy, and old APKs
 * are cleaned on each create.
 */
package com.veldarix.honkrstore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.veldarix.honkrstore.models.DownloadStatus
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val model by lazy { ViewModelProvider(this)[RepoViewModel::class.java] }

    private val installed = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The package name is the scheme-specific part of the package: URI; an intent without
            // data is ignored.
            model.onPackageInstalled(intent.data?.schemeSpecificPart ?: return)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundleId = EditText(this).apply { hint = "Bundle identifier" }
        val url = EditText(this).apply { hint = "APK URL" }
        val download = Button(this).apply { text = "Download" }
        download.setOnClickListener { model.enqueueDownload(bundleId.text.toString(), url.text.toString()) }
        val status = TextView(this)
        val install = Button(this).apply { text = "Install" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(bundleId, url, download, status, install).forEach { addView(it) }
        })
        lifecycleScope.launch {
            model.downloads.collect { downloads ->
                val id = bundleId.text.toString()
                // An identifier with no entry in the map shows as Idle.
                val state = downloads[id]?.status ?: DownloadStatus.Idle
                status.text = if (state is DownloadStatus.Idle) "Idle" else state.toString()
                install.isEnabled = state is DownloadStatus.Completed
                // The listener is replaced on each emission, so it always uses the latest state
                // and identifier.
                install.setOnClickListener {
                    if (state is DownloadStatus.Completed) model.promptInstall(this@MainActivity, id, state.apkPath)
                }
            }
        }
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }
        ContextCompat.registerReceiver(this, installed, filter, ContextCompat.RECEIVER_EXPORTED)
        model.cleanupOldApks()
    }

    override fun onDestroy() {
        unregisterReceiver(installed)
        super.onDestroy()
    }
}
