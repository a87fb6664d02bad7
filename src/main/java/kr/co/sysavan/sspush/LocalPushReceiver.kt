/*
 * Looks up the push by the request code the alarm carried, so an alarm whose push was already
 * removed shows nothing, and removes that push from SSLocalPush before posting. The notification
 * id and the content PendingIntent's request code are both reqCode, so a later push under the same
 * code replaces the one already shown.
 */
package kr.co.sysavan.sspush

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import kr.co.sysavan.ssgamelib.R
import java.io.File

/**
 * Receives SSLocalPush's alarm: posts the push's notification (titled with the app's name, with
 * its picture when the file exists, opening the app with the push's extra) and drops the push.
 */
class LocalPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reqCode = intent.getIntExtra(EXTRA_REQ_CODE, 0)
        val info = SSLocalPush.getAll(context).find { it.reqCode == reqCode } ?: return
        SSLocalPush.remove(context, reqCode)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O; creating a channel with an id that
        // already exists does not add a second channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.sslocalpush_channel), NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        builder.setSmallIcon(R.drawable.sslocalpush_icon)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(info.msg)
            .setWhen(info.calendar.timeInMillis)
            .setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // FLAG_UPDATE_CURRENT writes this push's extra into any pending intent left over from
            // an earlier push with the same code.
            builder.setContentIntent(PendingIntent.getActivity(context, reqCode, it.putExtra(EXTRA_EXTRA, info.extra),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        // A missing file only leaves the notification without a picture; an empty picturePath
        // names no existing file, so it also goes this way.
        if (File(info.picturePath).exists()) {
            val picture = BitmapFactory.decodeFile(info.picturePath)
            builder.setLargeIcon(picture).setStyle(Notification.BigPictureStyle().bigPicture(picture))
        }
        manager.notify(reqCode, builder.build())
    }

    companion object {
        const val EXTRA_REQ_CODE = "kr.co.sysavan.sspush.reqCode"
        const val EXTRA_EXTRA = "kr.co.sysavan.sspush.extra"
        private const val CHANNEL_ID = "sslocalpush"
    }
}
