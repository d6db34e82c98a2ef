/*
 * Holds helpers shared by the notification classes. One turns an action name into a PendingIntent
 * that delivers the action to BgService; the other picks a small icon resource by name, with
 * fallbacks.
 */
package notification

import app.session.AppHelpers
import app.session.TimerNotifications
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import co.jalnolia.focusmeter.BgService

object NotificationUtils {

    fun createActionIntent(context: Context, actionType: String): PendingIntent {
        val intent = Intent(context, BgService::class.java).apply {
            putExtra("TYPE", "notification-action")
            putExtra("ACTION_TYPE", actionType)
        }
        // A distinct request code per action keeps the PendingIntents from replacing each other.
        val requestCode = 90000 + TimerNotifications.actionCode(actionType)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            PendingIntent.getForegroundService(
                context,
                requestCode,
                intent,
                AppHelpers.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )!!
        } else {
            PendingIntent.getService(
                context,
                requestCode,
                intent,
                AppHelpers.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )!!
        }
    }

    fun getNotificationIcon(context: Context): Int {
        val resources = context.resources
        val packageName = context.packageName
        // getIdentifier returns 0 when no resource has that name, so the lookup falls back from
        // drawable ic_notification to mipmap ic_launcher and finally to the platform info icon.
        var resId = resources.getIdentifier("ic_notification", "drawable", packageName)
        if (resId == 0) {
            resId = resources.getIdentifier("ic_launcher", "mipmap", packageName)
        }
        return if (resId == 0) android.R.drawable.ic_dialog_info else resId
    }
}
