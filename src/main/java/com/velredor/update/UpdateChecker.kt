/*
 * Fetches an update description over HTTP, compares its version with the installed one, and
 * downloads a new APK through DownloadManager. requestUpdateConfigInfo reads the URL from a string
 * resource and gives the callback the parsed UpdateInfo, or null when the URL is empty, the
 * request fails or the body is missing. enqueueDownloadApk registers a one-shot completion
 * receiver before enqueueing, and that receiver passes the downloaded file's path to its callback.
 */
package com.velredor.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import com.velredor.appupdate.R
import com.velredor.util.GsonUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object UpdateChecker {

    private const val TAG = "UpdateChecker"

    /**
     * 请求更新信息
     *
     * @param callback 用于处理请求到的数据
     */
    @JvmStatic
    fun requestUpdateConfigInfo(context: Context, callback: (UpdateInfo?) -> Unit) {
        // Retrofit needs a base URL to build, but getInfo takes its address through @Url, so an
        // absolute configured URL replaces this base.
        val retrofitService = Retrofit.Builder()
            .baseUrl("http://fakebase/")
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(InfoService::class.java)
        val url = getUpdateUrl(context)

        // An empty URL resource means no update source: the callback gets null and no request is
        // made.
        if (TextUtils.isEmpty(url)) {
            callback(null)
        } else {
            retrofitService.getInfo(url).enqueue(object : Callback<UpdateInfo> {
                override fun onResponse(call: Call<UpdateInfo>, response: Response<UpdateInfo>) {
                    // body() is null for non-2xx responses, so HTTP errors also reach the callback
                    // as null.
                    val result = response.body()
                    Log.d(TAG, "请求配置信息：${result?.let { GsonUtil.toJson(it) }}")
                    callback(result)
                }

                override fun onFailure(call: Call<UpdateInfo>, throwable: Throwable) {
                    Log.e(TAG, "onFailure: ", throwable)
                    callback(null)
                }
            })
        }
    }

    private fun getUpdateUrl(context: Context): String {
        return context.getString(R.string.app_update_info_url)
    }

    @JvmStatic
    fun isSameVersion(context: Context, updateInfo: UpdateInfo): Boolean {
        val packageName = context.packageName
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val currentVersion = packageInfo.versionName
        Log.d(TAG, "当前app版本：$currentVersion, 服务器版本: ${updateInfo.appVersion} ")
        // Plain string equality on versionName: "1.2" and "1.2.0" differ, and no ordering is
        // checked, so a lower server version also counts as not the same.
        return currentVersion == updateInfo.appVersion
    }

    @JvmStatic
    fun enqueueDownloadApk(
        url: String,
        context: Context,
        callback: (String?) -> Unit,
    ): Long {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(context.getAppName())
            .setDescription(context.getString(R.string.des_downloading_new_version))
            .setDestinationInExternalFilesDir(
                context,
                null,
                "apk/${context.packageName}.apk"
            )

        // Registered before enqueue so the completion broadcast is not missed.
        registerBroadcastReceiver(context, downloadManager, callback)
        return downloadManager.enqueue(request)
    }

    /**
     * Falls back to the package name when the label resource can't be read, e.g. labelRes 0 for a
     * label given as plain text makes getString throw.
     */
    private fun Context.getAppName() = try {
        getString(applicationInfo.labelRes)
    } catch (e: Exception) {
        packageName
    }

    private fun registerBroadcastReceiver(
        context: Context,
        downloadManager: DownloadManager,
        callback: (String?) -> Unit,
    ) {
        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // RECEIVER_EXPORTED lets DownloadManager, which runs in another process, deliver the
        // broadcast.
        ContextCompat.registerReceiver(
            context,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    println("onReceive: ${intent.action}")
                    // A missing id extra becomes -1; a query with no matching row gives the
                    // callback null.
                    val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    downloadManager.query(query).run {
                        if (moveToFirst()) {
                            val uri = getString(getColumnIndex(DownloadManager.COLUMN_URI))
                            println("uri: $uri")
                            val localUri =
                                getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                            println("localUri: $localUri")
                            callback(localUri?.substringAfter("file:"))
                        } else {
                            callback(null)
                        }
                        close()
                    }
                    // Unregisters after the first broadcast, so each enqueueDownloadApk call
                    // yields at most one callback.
                    context.unregisterReceiver(this)
                }
            }, intentFilter, ContextCompat.RECEIVER_EXPORTED
        )
    }
}
