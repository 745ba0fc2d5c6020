@file:JvmName("ApkInstallerKt")

package com.velredor.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

/**
 * 安装 apk 包
 *
 * @param apkFilePath 安装包路径
 */
fun installAPK(context: Context, apkFilePath: String) {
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
