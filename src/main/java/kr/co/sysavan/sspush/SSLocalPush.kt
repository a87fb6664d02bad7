package kr.co.sysavan.sspush

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONObject
import java.util.Calendar

/**
 * Local pushes: each pending one is kept in the "sslocalpush" preferences under its request code
 * and scheduled with AlarmManager; LocalPushReceiver shows it when the alarm goes off.
 */
object SSLocalPush {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("sslocalpush", Context.MODE_PRIVATE)

    /** The broadcast the alarm sends; the same reqCode gives an equal PendingIntent. */
    private fun alarmIntent(ctx: Context, reqCode: Int): PendingIntent =
        PendingIntent.getBroadcast(ctx, reqCode,
            Intent(ctx, LocalPushReceiver::class.java).putExtra(LocalPushReceiver.EXTRA_REQ_CODE, reqCode),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Schedules info and keeps it; a push under the same reqCode is replaced. */
    @JvmStatic
    fun add(ctx: Context, info: LocalPushInfo) {
        val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val time = info.calendar.timeInMillis
        if (info.exact && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms())) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, alarmIntent(ctx, info.reqCode))
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent(ctx, info.reqCode))
        }
        val json = JSONObject().put("time", time).put("msg", info.msg).put("extra", info.extra)
            .put("picturePath", info.picturePath).put("exact", info.exact)
        prefs(ctx).edit().putString(info.reqCode.toString(), json.toString()).apply()
    }

    /** Cancels the push under reqCode and forgets it. */
    @JvmStatic
    fun remove(ctx: Context, reqCode: Int) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmIntent(ctx, reqCode))
        prefs(ctx).edit().remove(reqCode.toString()).apply()
    }

    /** The pending pushes. */
    @JvmStatic
    fun getAll(ctx: Context): List<LocalPushInfo> =
        prefs(ctx).all.map { (key, value) ->
            val json = JSONObject(value as String)
            val calendar = Calendar.getInstance().apply { timeInMillis = json.getLong("time") }
            LocalPushInfo(key.toInt(), calendar, json.getString("msg"), json.getString("extra"),
                json.getString("picturePath"), json.getBoolean("exact"))
        }
}
