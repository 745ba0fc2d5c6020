/*
 * Shows an update prompt for a download URL passed in the launching intent, downloads the APK when
 * the user accepts, and then either installs it at once or posts a notification. The companion
 * start puts the URL extra, and onCreate reads it, finishing at once if it is missing. onStart and
 * onStop keep the isForeground flag, which the download callback reads to choose between
 * installing and notifying. Tapping the notification opens ApkInstaller with the file path.
 */
package com.velredor.update.activity

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import com.velredor.update.ApkInstaller
import com.velredor.update.UpdateChecker
import com.velredor.update.installAPK
import com.velredor.util.AppUtil

private const val DOWNLOAD_URL_EXTRA = "downloadUrl"
private const val ZOV_CHANNEL = "zovChannel"
private const val TAG = "UpdateActivity"

class UpdateActivity : AppCompatActivity() {

    /**
     * Set only in onCreate, and only kept past onCreate when it is non-empty; the !! in
     * downloadApk relies on this.
     */
    private var downloadUrl: String? = null
    /**
     * Read when the download finishes, possibly long after the tap, so it reflects the activity's
     * state at completion time.
     */
    private var isForeground = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtil.requestNotificationPermission(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, and showNotification posts to this
            // same channel id.
            AppUtil.createNotificationChannel(this, ZOV_CHANNEL, "重要通知")
        }
        downloadUrl = intent.getStringExtra(DOWNLOAD_URL_EXTRA)
        // Both null and "" end the activity before the dialog, so downloadApk never runs without a
        // URL.
        if (downloadUrl.isNullOrEmpty()) {
            Log.e(TAG, "onCreate: downloadUrl is empty")
            finish()
            return
        }
        showUpdateDialog()
    }

    private fun showUpdateDialog() {
        AlertDialog.Builder(this).setTitle("发现新版本").setCancelable(false)
            .setPositiveButton("更新") { _, _ ->
                downloadApk()
            }.setOnCancelListener {
                finish() // 取消
            }.setNegativeButton("取消") { _, _ ->
                finish()
            }.show()
    }


    private fun downloadApk() {
        // The callback receives the downloaded file path, or null when the download failed.
        UpdateChecker.enqueueDownloadApk(downloadUrl!!, applicationContext) {
            println("下载完成：$it")
            if (it != null) {
                // While stopped the install is not started directly; the notification lets the
                // user start it later.
                if (isForeground) {
                    installAPK(this, it)
                } else {
                    showNotification(it)
                }
            } else {
                Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }


    /**
     * 显示系统通知，点击可直接安装 APK
     *
     * @param filePath APK 文件路径
     */
    private fun showNotification(filePath: String) {

// 创建用于指定点击通知后执行操作的 Intent
        val notificationIntent = Intent(
            this, ApkInstaller::class.java
        )
        // ApkInstaller reads the APK location from this extra.
        notificationIntent.putExtra(ApkInstaller.EXTRA_APK_FILE_PATH, filePath)


// 创建通知
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notification = NotificationCompat.Builder(
            this, ZOV_CHANNEL
        ).setSmallIcon(
            applicationInfo.icon
        ) // 设置通知图标
            .setContentTitle("有新版本") // 设置通知标题
            .setContentText("点击安装") // 设置通知内容
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            ).setAutoCancel(true).build()


// 发送通知
        notificationManager.notify(1, notification)
    }

    override fun onStop() {
        super.onStop()
        isForeground = false
    }

    override fun onStart() {
        super.onStart()
        isForeground = true
    }

    companion object {
        fun start(context: Context, downloadUrl: String) {
            val intent = Intent(context, UpdateActivity::class.java)
            intent.putExtra(DOWNLOAD_URL_EXTRA, downloadUrl)
            context.startActivity(intent)
        }
    }
}
