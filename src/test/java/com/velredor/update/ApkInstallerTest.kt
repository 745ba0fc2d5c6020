/*
 * RecordingSession stands in for the install session: it writes into one shared in-memory stream
 * and keeps the IntentSender that commit was given. The tests start ApkInstaller with the path of
 * a 40,000-byte file and check that the bytes reach the session behind an installing dialog.
 * Status intents delivered through newIntent then drive the confirm screen, the success dialog and
 * the failure dialog.
 */
package com.velredor.update

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.widget.TextView
import com.velredor.beaver.nextStarted
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

/** Plays the system's install session, keeping what is written into it and the receiver it is committed to. */
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    override fun commit(statusReceiver: IntentSender) { committedTo = statusReceiver }

    companion object {
        /**
         * Kept in the companion so that it outlives the shadow instance; it is shared by every
         * test and must be reset before its bytes are checked.
         */
        val written = ByteArrayOutputStream()
        /**
         * Records the receiver of the latest commit, which statusIntentConfirmsOrReports fires by
         * hand.
         */
        var committedTo: IntentSender? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSession::class])
class ApkInstallerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun installer(): org.robolectric.android.controller.ActivityController<ApkInstaller> {
        // The bytes run through 0..127, then -128..-1, and repeat, so a lost or reordered chunk
        // changes the array.
        val apk = File(app.cacheDir, "new.apk").apply { writeBytes(ByteArray(40_000) { it.toByte() }) }
        val intent = Intent(app, ApkInstaller::class.java).putExtra(ApkInstaller.EXTRA_APK_FILE_PATH, apk.path)
        return Robolectric.buildActivity(ApkInstaller::class.java, intent).setup()
    }

    /**
     * Carries the action ApkInstaller expects, the package name followed by ACTION_CLIENT_UPDATE,
     * together with a status and a message.
     */
    private fun status(status: Int) = Intent(app.packageName + ApkInstaller.ACTION_CLIENT_UPDATE)
        .putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "why")

    @Test
    fun writesApkIntoSessionBehindInstallingDialog() {
        // The stream is static, so it would otherwise still hold bytes from an earlier test.
        RecordingSession.written.reset()
        installer()
        assertArrayEquals(ByteArray(40_000) { it.toByte() }, RecordingSession.written.toByteArray())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("安装", shadowOf(dialog).title)
        // The text view belongs to the update module's own R, not the app's.
        assertEquals("正在安装…", dialog.findViewById<TextView>(com.velredor.appupdate.R.id.text).text)
    }

    @Test
    fun statusIntentConfirmsOrReports() {
        val controller = installer()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action: the confirm intent carried in EXTRA_INTENT must be started.
        controller.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, nextStarted()!!.action)

        // Firing the committed sender shows that it starts ApkInstaller; delivering that intent
        // back with STATUS_SUCCESS must show the success dialog.
        RecordingSession.committedTo!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        val sent = nextStarted()!!
        assertEquals(ApkInstaller::class.java.name, sent.component?.className)
        controller.newIntent(sent)
        assertEquals("安装成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        controller.newIntent(status(PackageInstaller.STATUS_FAILURE))
        val failed = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // STATUS_FAILURE is 1, and the title ends with the status code; the message is
        // EXTRA_STATUS_MESSAGE.
        assertEquals("安装失败：1", failed.title)
        assertEquals("why", failed.message)
    }
}
