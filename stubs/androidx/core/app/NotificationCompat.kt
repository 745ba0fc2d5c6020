// Stand-in for androidx.core's NotificationCompat, which no registry here serves: its Builder is android.app.Notification's.
package androidx.core.app

import android.app.Notification
import android.content.Context

class NotificationCompat {
    class Builder(context: Context, channelId: String) : Notification.Builder(context, channelId)
}
