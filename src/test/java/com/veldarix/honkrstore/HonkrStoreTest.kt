/*
 * Robolectric tests drive MainActivity and RepoViewModel against a local HttpServer that serves
 * fixed bytes as an APK on a free loopback port. The helpers build the activity and fill its child
 * views by position, then poll the main looper until a condition holds. Each test resets the
 * WorkManager and view-model factory singletons by reflection before creating its own view model.
 * StartApp reuses the helpers with system properties for a manual run, printing each status change
 * and the install intent.
 */
package com.veldarix.honkrstore

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import com.veldarix.honkrstore.models.DownloadStatus
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Views are found by index (fields 0 and 1, download 2, status 3, install 4), so reordering
 * MainActivity's layout breaks these helpers.
 */
private fun startDownload(bundleId: String?, url: String?): ViewGroup {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val views = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    (views.getChildAt(0) as EditText).setText(bundleId)
    (views.getChildAt(1) as EditText).setText(url)
    views.getChildAt(2).performClick()
    return views
}

/**
 * Runs pending main-looper tasks, then checks done, sleeping 50 ms between tries, so the default
 * is roughly 20 seconds. On timeout it returns silently and leaves the failure to the caller's
 * assertion.
 */
private fun idleUntil(tries: Int = 400, done: () -> Boolean) {
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class HonkrStoreTest {
    companion object {
        private val apk = "not really an apk".toByteArray()
        /**
         * Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { body -> body.write(apk) } }
            start()
        }
        private val base = "http://127.0.0.1:${server.address.port}"
    }
    private val app = RuntimeEnvironment.getApplication()

    init {
        // Drop the singletons that the last test's Application made.
        for (type in listOf(WorkManagerImpl::class.java, ViewModelProvider.AndroidViewModelFactory::class.java)) {
            // Static fields typed as their own class hold the cached instances, and nulling them
            // makes the next access build fresh ones against this test's Application.
            type.declaredFields.filter { it.type == type }.forEach { it.isAccessible = true; it.set(null, null) }
        }
    }

    private val model = RepoViewModel(app)

    @Test
    fun downloadFailingOnNotFoundIsFollowedByTheNextModelNotTheCleared() {
        val held = CountDownLatch(1)
        // The handler blocks on the latch, keeping both downloads in flight until release, and
        // then answers 404 with no body.
        server.createContext("/held.apk") { held.await(); it.sendResponseHeaders(404, -1); it.close() }
        val store = ViewModelStore()
        val cleared = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[RepoViewModel::class.java]
        val statusOf = { it: RepoViewModel -> it.downloads.value["org.example.held"]?.status }
        cleared.enqueueDownload("org.example.held", "$base/held.apk")
        idleUntil { statusOf(cleared) != null }
        // Clearing the store clears the first view model while its download is still held.
        store.clear()
        model.enqueueDownload("org.example.held", "$base/held.apk")
        idleUntil { statusOf(model) != null }
        held.countDown()
        idleUntil { statusOf(model) is DownloadStatus.Failed }
        assertEquals(DownloadStatus.Failed("worker failed"), statusOf(model))
        // Only 20 tries, about one second, are used to check that the cleared model never records
        // the failure.
        idleUntil(20) { statusOf(cleared) is DownloadStatus.Failed }
        assertFalse(statusOf(cleared) is DownloadStatus.Failed)
    }

    @Test
    fun promptInstallOfMissingFileFails() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        model.promptInstall(activity, "org.example.app", File(app.cacheDir, "org.example.app.apk").path)
        assertEquals(DownloadStatus.Failed("file missing"), model.downloads.value["org.example.app"]?.status)
    }

    @Test
    fun cleanupDeletesOnlyOldApks() {
        // One day is 86,400,000 ms, so this file is five days old, past the three-day limit passed
        // below.
        val old = File(app.cacheDir, "old.apk").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 5 * 86_400_000L) }
        val fresh = File(app.cacheDir, "fresh.apk").apply { writeText("x") }
        model.cleanupOldApks(3)
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }

    @Test
    fun mainActivityDownloadsInstallsAndCleansUp() {
        val views = startDownload("org.example.app", "$base/app.apk")
        val status = views.getChildAt(3) as TextView
        val saved = File(app.cacheDir, "org.example.app.apk")
        idleUntil { status.text.startsWith("Completed") }
        assertEquals("Completed(apkPath=${saved.absolutePath})", status.text.toString())
        assertArrayEquals(apk, saved.readBytes())

        views.getChildAt(4).performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertEquals("content://com.veldarix.honkrstore.provider/cache/org.example.app.apk", install.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags)

        // The test expects this broadcast to reset the status to Idle and delete the saved APK.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.app")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Idle", status.text.toString())
        assertFalse(saved.exists())
    }
}

// The README's start command runs this.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val views = startDownload(System.getProperty("bundle"), System.getProperty("url"))
        val status = views.getChildAt(3) as TextView
        var shown = ""
        // With Int.MAX_VALUE tries, it effectively waits until the status starts with Completed or
        // Failed.
        idleUntil(Int.MAX_VALUE) {
            if (status.text.toString() != shown) println(status.text.toString().also { shown = it })
            shown.startsWith("Completed") || shown.startsWith("Failed")
        }
        views.getChildAt(4).performClick()
        // Prints the activity intent started by the install click, or null if none was started.
        println(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
