/*
 * Drives the launcher activity against a MockWebServer that serves the update JSON on the port of
 * the app's update URL. The tests check that the same version or a failed request opens
 * FLActivity, and that a newer version shows a dialog. They then play DownloadManager's completion
 * broadcast to check the next step: an install through FileProvider or ApkInstaller, a
 * notification while in the background, or a toast for an unknown download. The top-level helpers
 * are shared with UpdateActivityTest and ApkInstallerTest. All of them read and consume
 * Robolectric's latest dialog and its queue of started activities, so the order of calls within a
 * test matters.
 */
package com.velredor.beaver

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import com.velredor.flutterchannel.FLActivity
import com.velredor.update.ApkInstaller
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * A getter, so each use reads the application of the test now running rather than one captured
 * when the file was loaded.
 */
private val app get() = RuntimeEnvironment.getApplication()

/** The next activity that the app started, past the system's permission request. */
fun nextStarted(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

/** Clicks the latest dialog's button and lets the main looper handle it; gives the button's text. */
fun clickDialog(which: Int): CharSequence {
    // getLatestAlertDialog is null until a dialog has shown, so this throws unless the caller has
    // one up.
    val button = ShadowAlertDialog.getLatestAlertDialog().getButton(which)
    button.performClick()
    // The dialog delivers button listeners through its handler, so idling the main looper is what
    // actually runs the click's effect before the caller checks it.
    shadowOf(Looper.getMainLooper()).idle()
    return button.text
}

/** Plays DownloadManager: the downloaded APK lands where the request asked, and the completion is broadcast. */
fun completeDownload(id: Long, bytes: ByteArray = byteArrayOf(1, 2, 3)): File {
    // Mirrors the destination the app requests, <external files>/apk/<package>.apk;
    // updateDownloadsThenInstallsThroughFileProvider checks that the request ends this way.
    val apk = File(app.getExternalFilesDir(null), "apk/${app.packageName}.apk")
    apk.parentFile!!.mkdirs()
    apk.writeBytes(bytes)
    // Only the id tells downloads apart: tests pass 0, the index under which the shadow keeps the
    // first request (getRequest(0)), or an id the app never enqueued, such as 41.
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    // The app's receiver runs on the main looper, so it must be idled before the caller looks at
    // what was started or shown.
    shadowOf(Looper.getMainLooper()).idle()
    return apk
}

/**
 * Shadow whose getRequest(n) exposes the requests the app enqueued, in order.
 */
fun downloads() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // JUnit builds a new instance for each test method, so every test gets its own server, which
    // @After shuts down.
    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    private fun launch(updateJson: String?): ActivityController<Activity> {
        // With null no server listens, so the app's update request fails; the
        // failedRequestOpensFlutter test relies on this.
        if (updateJson != null) {
            // The response is queued before start so that the app's first request receives it.
            server.enqueue(MockResponse().setBody(updateJson))
            // The port is taken from the app's own update URL resource, so the request the app
            // makes lands on this server.
            server.start(Uri.parse(app.getString(R.string.app_update_info_url)).port)
        }
        // Returns once a dialog shows or an activity with a component is started, or after ten
        // seconds.
        return startFromLauncher()
    }

    // The tests treat 9.9 as newer than the installed version, and 1.0.0 in the first test as
    // equal to it.
    private fun newer(force: Boolean) = launch("""{"app_version":"9.9","is_force_update":$force,"download_url":"http://127.0.0.1/b.apk"}""")

    @Test
    fun sameVersionOpensFlutterWithAssetConfigAndFinishesWhenCovered() {
        val controller = launch("""{"app_version":"1.0.0"}""")
        // takeRequest blocks until the app's request has arrived, then confirms the path it asked
        // for.
        assertEquals("/update.json", server.takeRequest().path)
        val started = nextStarted()!!
        assertEquals(FLActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra(FLActivity.APP_CONFIG_JSON)!!.contains("\"httpBaseUrl\":\"http://127.0.0.1:8080/\""))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Being covered by FLActivity is played as pause then stop, after which the launcher
        // activity must be finishing.
        controller.pause().stop()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun failedRequestOpensFlutter() {
        launch(null)
        assertEquals(FLActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun newerVersionOffersUpdateOrSkip() {
        newer(force = false)
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals("更新", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
        // Non-forced offer: the negative button reads 跳过, and skipping still carries on to
        // FLActivity.
        assertEquals("跳过", clickDialog(DialogInterface.BUTTON_NEGATIVE))
        assertEquals(FLActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun forcedUpdateOffersUpdateOrExit() {
        val controller = newer(force = true)
        // Forced offer: the negative button becomes 退出, which finishes the app without opening
        // FLActivity.
        assertEquals("退出", clickDialog(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(controller.get().isFinishing)
        assertNull(nextStarted())
    }

    @Test
    fun updateDownloadsThenInstallsThroughFileProvider() {
        newer(force = false)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Request 0 is the only download this test enqueues.
        val request = shadowOf(downloads().getRequest(0))
        assertEquals("http://127.0.0.1/b.apk", request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("/apk/com.velredor.beaver.apk"))
        completeDownload(0, byteArrayOf(7, 8))
        val install = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.velredor.apk.fileprovider/apk/com.velredor.beaver.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(byteArrayOf(7, 8), app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun deviceThatConfirmsInstallsUsesApkInstaller() {
        val confirm = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Confirm" } }
        // A resolver for CONFIRM_INSTALL makes the device look able to confirm session installs,
        // and the app then hands the APK path to ApkInstaller instead of sending ACTION_VIEW.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("android.content.pm.action.CONFIRM_INSTALL"), confirm)
        newer(force = false)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val apk = completeDownload(0)
        val install = nextStarted()!!
        assertEquals(ApkInstaller::class.java.name, install.component!!.className)
        // Compared canonically, because the extra may hold another spelling of the same file.
        assertEquals(apk.canonicalPath, File(install.getStringExtra(ApkInstaller.EXTRA_APK_FILE_PATH)!!).canonicalPath)
    }

    @Test
    fun downloadCompletedInBackgroundNotifies() {
        val controller = newer(force = false)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Stopping first makes the completion arrive while the app is in the background, which
        // must post a notification instead of starting an activity.
        controller.pause().stop()
        completeDownload(0)
        val manager = app.getSystemService(NotificationManager::class.java)
        // single() fails when no notification was posted and also when more than one was.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("zovChannel", notification.channelId)
        assertTrue(manager.getNotificationChannel("zovChannel") != null)
        assertEquals("有新版本", shadowOf(notification).contentTitle)
        assertEquals(ApkInstaller::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun failedDownloadToastsAndOpensFlutter() {
        newer(force = false)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // 41 was never enqueued, so the app must treat it as a failed download, show a toast, and
        // go on to FLActivity.
        completeDownload(41)
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        assertEquals(FLActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
