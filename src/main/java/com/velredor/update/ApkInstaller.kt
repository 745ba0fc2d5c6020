/*
 * Installs an APK through the platform PackageInstaller session API, or hands it to the system
 * installer with an ACTION_VIEW intent when no activity handles the confirm-install action. The
 * top-level installAPK makes that choice and, for the session route, starts ApkInstaller with the
 * file path as an extra. The activity opens a session, copies the file into it, and commits it
 * with a PendingIntent aimed at itself, so install status returns through onNewIntent. That status
 * either opens the system confirmation screen or shows a result dialog whose OK button finishes
 * the activity.
 */
package com.velredor.update

import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import com.velredor.appupdate.R
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * 通过 api 手动进行 apk 包安装
 */
class ApkInstaller : androidx.appcompat.app.AppCompatActivity() {

    /**
     * Progress dialog for the running install; showHintDialog dismisses it before showing any
     * result.
     */
    private var dialogInstalling: Dialog? = null
    /**
     * Kept so the catch block in installAPK can abandon the session if a later step throws.
     */
    private var sessionInstall: PackageInstaller.Session? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: $intent")
        setContentView(R.layout.activity_update_client)
        // The status PendingIntent carries no file path, so when it creates a fresh instance the
        // intent is handled as a status callback.
        val apkFilePath = intent.getStringExtra(EXTRA_APK_FILE_PATH)
        Log.d(TAG, "onCreate: file: $apkFilePath")
        if (apkFilePath == null) {
            onNewIntent(intent)
        } else {
            installAPK(apkFilePath)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the latest delivered intent.
        setIntent(intent)
        Log.d(TAG, "onNewIntent $intent")
        // Only intents whose action is the package name plus ACTION_CLIENT_UPDATE, as built in
        // installAPK, are handled; a missing status extra defaults to STATUS_FAILURE and lands in
        // the else branch.
        if ("$packageName$ACTION_CLIENT_UPDATE" == intent.action) {
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            println("$status  $message")
            when (status) {
                // The nested EXTRA_INTENT opens the system confirmation screen.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // The user has to confirm the install.
                    val confirmIntent = getConfirmIntent(intent)
                    println(confirmIntent)
                    startActivity(confirmIntent)
                }

                PackageInstaller.STATUS_SUCCESS -> {
                    showHintDialog(getString(R.string.apk_installer_success))
                }

                else -> {
                    // The title ends with the numeric code, e.g. "：3" for STATUS_FAILURE_ABORTED;
                    // a missing message becomes the text "null".
                    showHintDialog(getString(R.string.apk_installer_fail) + "：" + status, message.toString())
                }
            }
        }
    }

    /**
     * IntentCompat picks the typed or untyped getParcelableExtra for the running API level; null
     * when the extra is absent.
     */
    private fun getConfirmIntent(intent: Intent): Intent? {
        return IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
    }

    private fun showHintDialog(title: String, msg: String? = null) {
        dismissInstallDialog()
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                finish()
            }.show()
    }

    /**
     * 将 apk 包添加到 session 安装中
     *
     * @param toInstall apk 文件
     * @param session PackageInstaller.Session
     */
    private fun addApkToInstallSession(toInstall: File, session: PackageInstaller.Session) {
        try {
            // One entry named after the file, starting at offset 0; length -1 means the size is
            // unknown.
            session.openWrite(toInstall.name, 0, -1).use { packageOut ->
                FileInputStream(toInstall).use { inputStream ->
                    val buffer = ByteArray(16 * 1024)
                    // Copies in 16 KiB chunks until read returns -1, writing only the bytes
                    // actually read.
                    do {
                        val read = inputStream.read(buffer)
                        if (read < 0) {
                            break
                        }
                        packageOut.write(buffer, 0, read)
                    } while (true)
                }
            }
        } catch (e: IOException) {
            // A copy failure is only logged, so installAPK still commits the session.
            e.printStackTrace()
        }
    }

    /**
     * 安装 apk 包
     *
     * @param filePath apk 文件路径
     */
    private fun installAPK(filePath: String) {
        val apkFile = File(filePath)
        // A matching package name shows the updating text, otherwise installing; an unreadable
        // archive gives null and counts as installing.
        val packageInfo = packageManager.getPackageArchiveInfo(filePath, 0)
        showInstallDialog(packageName == packageInfo?.packageName)

        val packageInstaller = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        try {
            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            sessionInstall = session
            addApkToInstallSession(apkFile, session)

            // Create an install status receiver.
            val intent = Intent("$packageName$ACTION_CLIENT_UPDATE").setClass(this, ApkInstaller::class.java)
            // FLAG_MUTABLE lets the installer add the status extras that onNewIntent reads.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
            val statusReceiver = pendingIntent.intentSender

            // Commit the session (this will start the installation workflow).
            session.commit(statusReceiver)
            // Closes only this handle; the result arrives later through the status intent.
            session.close()
        } catch (e: IOException) {
            e.printStackTrace()
            // Discards the staged session before reporting the error.
            sessionInstall?.abandon()
            showHintDialog(getString(R.string.apk_installer_fail), e.message)
        }
    }

    private fun showInstallDialog(isUpdate: Boolean) {
        val message = if (isUpdate) getString(R.string.apk_installer_updating)
        else getString(R.string.apk_installer_installing)
        val view = layoutInflater.inflate(R.layout.install_hint, null)
        val text: TextView = view.findViewById(R.id.text)
        text.text = message
        dialogInstalling = AlertDialog.Builder(this).setTitle(R.string.apk_installer_dlg_title)
            .setView(view)
            .show()
    }

    private fun dismissInstallDialog() {
        dialogInstalling?.dismiss()
    }

    companion object {
        const val ACTION_CLIENT_UPDATE = ".zov.update.client"
        const val TAG = "ZOV_APK_INSTALL"
        const val EXTRA_APK_FILE_PATH = "file"
    }
}

/**
 * 安装 apk 包
 *
 * @param apkFilePath 安装包路径
 */
fun installAPK(context: Context, apkFilePath: String) {
    // No confirm-install handler means the ACTION_VIEW route is used instead of the session
    // activity.
    if (notSupportPackageInstall(context)) {
        return installWithIntent(context, apkFilePath)
    }
    val intent = Intent(context, ApkInstaller::class.java)
    intent.putExtra(ApkInstaller.EXTRA_APK_FILE_PATH, apkFilePath)
    context.startActivity(intent)
}

fun installWithIntent(context: Context, apkPath: String) {
    val file = File(apkPath)
    val intent = Intent(Intent.ACTION_VIEW)
    // NEW_TASK lets a non-activity context start the installer; the grant flags pass URI access to
    // the receiving app.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // 7.0 及以上的实现方式不一样
        val uri = FileProvider.getUriForFile(context, ZOV_APK_FILEPROVIDER, file)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
    } else {
        intent.setDataAndType(
            Uri.fromFile(file),
            "application/vnd.android.package-archive"
        )
    }
    context.startActivity(intent)
}
/**
 * getUriForFile resolves only when this equals the authority of a FileProvider declared in the
 * manifest.
 */
private const val ZOV_APK_FILEPROVIDER = "com.velredor.apk.fileprovider"

/**
 * 如果系统支持 package install 的确认安装就返回 false，反之返回 true
 */
internal fun notSupportPackageInstall(context: Context): Boolean {
    return context.packageManager.queryIntentActivities(
        Intent(ACTION_CONFIRM_INSTALL),
        PackageManager.MATCH_DEFAULT_ONLY
    ).isEmpty()
}
private const val ACTION_CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL"
