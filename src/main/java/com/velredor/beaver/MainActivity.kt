/*
 * Checks for an update when the app starts and, if none is pending, opens the Flutter screen;
 * otherwise it runs the download and install flow. onCreate asks for notification permission and
 * creates a notification channel on API 26+, then calls checkNewVersion. A newer version shows a
 * dialog; choosing update starts a download whose callback either installs the APK or posts a
 * notification. onStart and onStop track isForeground, which picks between those two. isUpdate
 * keeps this activity alive while an install is pending; otherwise onStop finishes it once another
 * screen covers it.
 */
package com.velredor.beaver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import com.velredor.flutterchannel.ZovFlManager
import com.velredor.update.ApkInstaller
import com.velredor.update.UpdateChecker
import com.velredor.update.UpdateInfo
import com.velredor.update.installAPK
import com.velredor.util.AppUtil

private const val ZOV_CHANNEL = "zovChannel"

class MainActivity : AppCompatActivity() {
    /**
     * Set by onStart and onStop; read in the download callback to choose between installing now
     * and posting a notification.
     */
    private var isForeground = true
    /**
     * True only between starting an install and the next openFlutter; onStop finishes the activity
     * whenever it is false.
     */
    private var isUpdate = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtil.requestNotificationPermission(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtil.createNotificationChannel(this, ZOV_CHANNEL, "重要通知")
        }
        checkNewVersion()
    }

    private fun openFlutter() {
        // Reset so that when FLActivity covers this activity, onStop finishes it.
        isUpdate = false
        // Uses the overload that reads its config from the bundled asset file.
        ZovFlManager.startFlActivity(this)
    }

    private fun checkNewVersion() {
        UpdateChecker.requestUpdateConfigInfo(applicationContext) { info ->
            if (info != null) {
                // A null info and a matching version both fall through to openFlutter.
                if (!UpdateChecker.isSameVersion(applicationContext, info)) {
                    showUpdateDialog(info)
                    // Skips openFlutter; Flutter is then opened only by the skip button or a
                    // failed download.
                    return@requestUpdateConfigInfo
                }
            }
            openFlutter()
        }
    }

    private fun showUpdateDialog(updateInfo: UpdateInfo) {
        val activity = this
        // Not cancelable, so the user must press one of the two buttons to leave the dialog.
        AlertDialog.Builder(this)
            .setTitle("发现新版本")
            .setCancelable(false)
            .setPositiveButton("更新") { _, _ -> activity.downloadApk(updateInfo) }
            .apply {
                // A forced update offers only exit, so there is no way into Flutter without
                // updating.
                if (updateInfo.isForce) {
                    setNegativeButton("退出") { _, _ -> activity.finish() }
                } else {
                    setNegativeButton("跳过") { _, _ -> activity.openFlutter() }
                }
            }
            .show()
    }

    private fun downloadApk(updateInfo: UpdateInfo) {
        // The callback gets a null path when the download fails.
        UpdateChecker.enqueueDownloadApk(updateInfo.downloadUrl, applicationContext) { path ->
            println("下载完成：$path")
            if (path != null) {
                if (isForeground) {
                    // Set before the installer opens, so the onStop it causes does not finish this
                    // activity.
                    isUpdate = true
                    installAPK(this, path)
                } else {
                    //退到后台，推送通知去安装
                    showNotification(path)
                }
            } else {
                // On failure, Flutter opens anyway, so the download path never stalls on the
                // dialog.
                Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show()
                openFlutter()
            }
        }
        // The layout is set only here, so the activity shows content just while the download runs.
        setContentView(R.layout.main_layout)
    }

    private fun showNotification(path: String) {
        val intent = Intent(this, ApkInstaller::class.java)
        intent.putExtra(ApkInstaller.EXTRA_APK_FILE_PATH, path)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Request code 0 and notification id 1 are fixed, so a later notification replaces an
        // earlier one; FLAG_ONE_SHOT lets the intent fire once.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, ZOV_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("有新版本")
            .setContentText("点击安装")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(1, notification)
    }

    override fun onStop() {
        super.onStop()
        isForeground = false
        println("退到后台")
        // Without a pending install, leaving this screen, including being covered by FLActivity,
        // ends it.
        if (!isUpdate) {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        println("切到前台")
        isForeground = true
    }
}
