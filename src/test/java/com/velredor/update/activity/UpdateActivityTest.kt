/*
 * Starts UpdateActivity through its start helper with a download URL, then builds it from the
 * intent that the helper produced. On start it asks for notification permission, creates
 * zovChannel and offers the update. The update button enqueues a download whose completion leads
 * to an ACTION_VIEW install. An empty URL finishes at once, and so does the cancel button.
 */
package com.velredor.update.activity

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import com.velredor.beaver.clickDialog
import com.velredor.beaver.completeDownload
import com.velredor.beaver.downloads
import com.velredor.beaver.nextStarted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(url: String): UpdateActivity {
        UpdateActivity.start(Robolectric.buildActivity(Activity::class.java).get(), url)
        // Built from the intent that start() produced, so it receives the URL extra.
        return Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun updateAsksPermissionThenDownloadsAndInstalls() {
        start("http://127.0.0.1/b.apk")
        // The first started activity is the system permission request, asked for before the dialog
        // shows.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).nextStartedActivity.action)
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("zovChannel") != null)
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals("更新", clickDialog(DialogInterface.BUTTON_POSITIVE))
        assertEquals("http://127.0.0.1/b.apk", shadowOf(downloads().getRequest(0)).uri.toString())
        // 0 is the first and only request this test enqueued.
        completeDownload(0)
        assertEquals(Intent.ACTION_VIEW, nextStarted()!!.action)
    }

    @Test
    fun emptyUrlOrCancelFinishes() {
        // With an empty URL the activity is already finishing once setup returns.
        assertTrue(start("").isFinishing)
        val activity = start("http://127.0.0.1/b.apk")
        assertEquals("取消", clickDialog(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(activity.isFinishing)
    }
}
