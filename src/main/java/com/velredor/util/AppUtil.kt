/*
 * Wraps two notification setup steps: asking for POST_NOTIFICATIONS at runtime and registering a
 * high-importance channel under an id the caller picks.
 */
package com.velredor.util

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AppUtil {
    fun requestNotificationPermission(activity: Activity) {
        // Below API 33 the permission is granted at install, so nothing is asked there; on 33 and
        // up the request goes out only while the permission is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    fun createNotificationChannel(context: Context, id: String, name: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Android lets a channel id be created again; a repeat call keeps the importance the
        // channel already has.
        manager.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH))
    }
}
